/*
 * Holds one report about a player: the reporter and victim by UUID and name, a location, a
 * comment, and, when loaded by id, its date and flags. The constructors fill in what they are
 * given. The getters fetch any missing field through Utils on first use and keep the result.
 * setInDatabase stores the report only when isInDatabase finds no match.
 */
package me.elveTix.UltimateReporter.util;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import me.elveTix.UltimateReporter.mysql.Utils;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Report {
	
	/**
	 * Stays 0 unless the report was loaded by id. isInDatabase takes 0 as the signal to look up by
	 * reporter, victim and comment instead.
	 */
	int id;
	UUID reporter;
	UUID victim;
	String reportername;
	String victimname;
	String Location;
	String Comment;
	boolean answered;
	boolean hidden;
	Timestamp date;
	
	public Report(UUID reporter, UUID victim, String reportername, String victimname, String Location, String Comment) {
		this.reporter = reporter;
		this.victim = victim;
		this.reportername = reportername;
		this.victimname = victimname;
		this.Location = Location;
		this.Comment = Comment;
	}
	
	/**
	 * Names and location are fetched through Utils, using the UUIDs and comment as the lookup key.
	 * Failures in those queries surface as SQLException.
	 */
	public Report(UUID reporter, UUID victim, String Comment) throws SQLException {
		this.reportername = Utils.getName_Reporter(reporter, victim, Comment);
		this.victimname = Utils.getName_Victim(reporter, victim, Comment);
		this.reporter = reporter;
		this.victim = victim;
		this.Location = Utils.getLocation(reporter, victim, Comment);
		this.Comment = Comment;
	}
	public Report(String reportername, String victimname, String Comment) throws SQLException {
		this.reporter = Utils.getUUID_reporter(reportername, victimname, Comment);
		this.victim = Utils.getUUID_victim(reportername, victimname, Comment);
		this.Location = Utils.getLocation(reporter, victim, Comment);
		this.Comment = Comment;
		this.reportername = reportername;
		this.victimname = victimname;
	}
	
	
	/**
	 * Loads the fields by id.
	 */
	public Report(int id) throws SQLException {
		// Each field comes from its own Utils query by id. This is the only constructor that sets
		// date, hidden and answered.
		this.id = id;
		this.reporter = Utils.getUUID_reporter(id);
		this.victim = Utils.getUUID_victim(id);
		this.Location = Utils.getLocation(id);
		this.Comment = Utils.getComment(id);
		this.reportername = Utils.getName_Reporter(id);
		this.victimname = Utils.getName_Victim(id);
		this.date = Utils.getDate(id);
		this.hidden = Utils.isHidden(id);
		this.answered = Utils.isAnswered(id);
	}
	
	public int getID() throws SQLException {
		return id;
	}
	
	/**
	 * A null UUID is resolved from the names and comment, then cached, so later calls make no
	 * query.
	 */
	public UUID getReporter() throws SQLException {
		if(reporter == null)
		this.reporter = Utils.getUUID_reporter(this.getReporterName(), this.getVictimName(), this.getComment());
		return reporter;
	}
	
	public UUID getVictim() throws SQLException {
		if(victim == null) {
			this.victim = Utils.getUUID_victim(getReporterName(), getVictimName(), getComment());
		}
		return victim;
	}
	
	public String getReporterName() throws SQLException {
		if(reportername == null) {
			this.reportername = Utils.getName_Reporter(reporter, victim, Comment);
			System.out.print("Test");
		}
		return reportername;
	}
	
	public String getVictimName() throws SQLException {
		if(victimname == null)
			this.victimname = Utils.getName_Victim(reporter, victim, Comment);
		return victimname;
	}
	
	public String getLocation() throws SQLException {
		if(Location == null)
			this.Location = Utils.getLocation(getReporter(), getVictim(), getComment());
		return Location;
	}
	
	public String getComment() throws SQLException {
		if(Comment == null)
			this.Comment = Utils.getComment(getID());
		return Comment;
	}
	
	/**
	 * answered and hidden are set only by the id constructor, so any other report returns false.
	 */
	public boolean isAnswered() {
		return answered;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public Timestamp getDate() throws SQLException {
		if(date == null)
			this.date = Utils.getDate(getReporter(), getVictim(), getComment());
		return date;
	}
	
	public boolean isInDatabase() throws SQLException {
		if (id == 0) {
			return Utils.IsInDatabse(reporter, victim, Comment);
		}
		else {
			return Utils.isInDatabase(getID());
		}
	}
	/**
	 * Calls Utils.addReport with the given players and this comment, skipping the insert when
	 * isInDatabase finds a match.
	 */
	public void setInDatabase(ProxiedPlayer reporterplayer, ProxiedPlayer victimplayer) throws SQLException {
		if(!isInDatabase()) {
			Utils.addReport(reporterplayer, victimplayer, Comment);
		}
	}
	
	public void delete() throws SQLException {
		
	}
}
