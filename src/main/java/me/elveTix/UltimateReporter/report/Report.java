/*
 * Models one row of the `reports` table and manages the messages file that holds the plugin's chat
 * texts. A Report is either loaded by ID through repeated SELECTs on
 * UltimateReporterPlugin.connection, or built from known values with id left at 0. Fields left
 * null are filled lazily by the getters through ReportQueries, with names and UUIDs resolving each
 * other. exists checks for a matching row, either by ID or by reporter, victim and comment, and
 * submit inserts a row only when exists finds none. getMessage and updateMessagesFile share
 * plugins/UltimateReporter/messages.yml, whose lines hold key;text pairs.
 */
package me.elveTix.UltimateReporter.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import me.elveTix.UltimateReporter.UltimateReporterPlugin;
import me.elveTix.UltimateReporter.database.ReportQueries;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Report {
	
	/**
	 * Stays 0 unless the ID constructor ran; exists and getComment depend on this value.
	 */
	int id;
	
	/**
	 * A null UUID, name, server or comment means not resolved yet, and the matching getter will
	 * query for it.
	 */
	UUID reporterId;
	UUID victimId;
	String reporterName, victimName, server;
	String comment;
	boolean pending;
	/**
	 * True only when the Hidden column text parses as true, ignoring case; otherwise false.
	 */
	boolean hidden;
	/**
	 * Cached by getDate once a row is found; a null here triggers a new lookup.
	 */
	Timestamp date;
	
	/**
	 * Leaves every field at its default, with id 0 and all references null.
	 */
	public Report() {
		
	}
	
	/**
	 * Returns the text for the key from messages.yml with & colour codes translated. If the key is
	 * absent, the key itself is returned, translated the same way. The file is created with
	 * defaults on first use.
	 */
	public static String getMessage(String key) {
		// The fallback is the key itself with & codes translated, so an unknown key still shows
		// readable text.
		String msg = ChatColor.translateAlternateColorCodes('&', key);
		File f = new File("plugins/UltimateReporter/messages.yml");
		// Defaults are written only when the file is absent, and an existing file is never
		// extended here. On a fresh install, whichever of getMessage and updateMessagesFile runs
		// first decides the default colours, since each writes its own set.
		if(!f.exists()){
		    try {
		    	f.createNewFile();
		    	FileWriter writer = new FileWriter(f);
		    	writer.write("report.admin.name;&e----------> Report System Admin <----------" + "\n");
		    	writer.write("report.info;&6/report &c<player> &b<reason>" + "\n");
		    	writer.write("report.info.list;&b/report list" + "\n");
		    	writer.write("report.info.open;&b/report open &c<id>" + "\n");
		    	writer.write("report.info.lookup;&b/report lookup &c<name>" + "\n");
		    	writer.write("report.info.delete;&b/report delete &c<id>" + "\n");
		    	writer.write("report.invalid.report;&cInvalid usage! Correct usage: &6/report &c<player> &b<reason>" + "\n");
		    	writer.write("report.invalid.open;&cInvalid usage! Correct usage: &b/report open &c<id>" + "\n");
		    	writer.write("report.invalid.delete;&cInvalid usage! Correct usage: &b/report delete &c<id>" + "\n");
		    	writer.write("report.invalid.list;&cInvalid usage! Correct usage: &c/report list" + "\n");
		    	writer.write("report.delete.noconfirm;&cUse the delete command first! &b/report delete &c<id>" + "\n");
		    	writer.write("report.delete.deleted;&aReport with id &c%id% &adeleted!" + "\n");
		    	writer.write("report.exists;&cReport &c%id% &cdoesn't exists anymore!" + "\n");
		    	writer.write("report.show.id;&bID: &6%id%" + "\n");
		    	writer.write("report.show.reporter;&bReporter: &6%reporter%" + "\n");
		    	writer.write("report.show.victim;&bVictim: &6%victim%" + "\n");
		    	writer.write("report.show.server;&bServer: &6%server%" + "\n");
		    	writer.write("report.show.date;&bDate: &6%date%" + "\n");
		    	writer.write("report.show.delete;&bType &6/report delete &e%id% &bto delete this report!" + "\n");
		    	writer.write("report.alreadyprepared;&cYou have already prepared a report for deleting, &cplease wait &a30 &cseconds or delete that report!" + "\n");
		    	writer.write("report.delete.are.you.sure;&cIf you're sure you want to delete the report with id &e%id%, &cthen type &6/report &bconfirm." + "\n");
		    	writer.write("report.longerreason;&cYou need a longer reason!" + "\n");
		    	writer.write("report.notonline;&cPlayer &a%player% &cis not online!" + "\n");
		    	writer.write("report.player;&cPlayer &a%player% &cnot found!" + "\n");
		    	writer.write("report.timeout;&cYou can only make 1 report in &e15 &cminutes!" + "\n");
		    	writer.write("report.created;&aSuccessfully made a report for &e%player%&a!" + "\n");
		    	writer.write("report.cooldown.message;&cPlease do not spam this Command!" + "\n");
		    	writer.write("report.list;&9ID - Reporter - Victim - Server" + "\n");
		    	// The last entry has no trailing newline. The reader below still returns it as a
		    	// final line.
		    	writer.write("report.notification.staff;&c&lUltimateReporter &8&l> &c%target% &bhas been reported by &a%player% &c&lUltimateReporter &8&l> &bReason: &e%reason% &8| &bServer: &e%server% &7(Click!)");
		    	writer.close();
		    } catch (IOException e) {
				e.printStackTrace();
			}
		}
	    // The file is reread on every call, so edits made while the plugin runs show up on the
	    // next message.
	    HashMap<String, String> messages = new HashMap<String, String>();
	    BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		String readLine = "";
		try {
			while ((readLine = reader.readLine()) != null) {
				// Lines starting with # and lines without a ';', such as blank ones, are skipped.
				// Only the text between the first and second ';' is kept, which may be empty.
				if (!readLine.startsWith("#") && readLine.contains(";")) {
					// The -1 limit keeps a trailing empty field, so a line like "key;" gives an
					// empty row[1] rather than a one-element array.
					String[] row = readLine.split(";", -1);
					messages.put(row[0], ChatColor.translateAlternateColorCodes('&', row[1]));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When a key appears twice, the later line wins, because put overwrites the earlier value.
		if(messages.containsKey(key))
			msg = messages.get(key);
		return msg;
	}
	
	/**
	 * Writes a full default file when none exists. Otherwise it loads every line and upgrades the
	 * file only when its last line is an old permission entry.
	 */
	public static void updateMessagesFile() {
		File f = new File("plugins/UltimateReporter/messages.yml");
		if(!f.exists()) {
			try {
				f.createNewFile();
				FileWriter writer = new FileWriter(f);
				writer.write("report.admin.name;&d----------> Report System Admin <----------" + "\n");
		    	writer.write("report.info;&6/report &e<player> &b<reason>" + "\n");
		    	writer.write("report.info.list;&b/report list" + "\n");
		    	writer.write("report.info.open;&b/report open &e<id>" + "\n");
		    	writer.write("report.info.lookup;&b/report lookup &e<name>" + "\n");
		    	writer.write("report.info.delete;&b/report delete &e<id>" + "\n");
		    	writer.write("report.invalid.report;&cInvalid usage! Correct usage: &6/report &e<player> &b<reason>" + "\n");
		    	writer.write("report.invalid.open;&cInvalid usage! Correct usage: &b/report open &e<id>" + "\n");
		    	writer.write("report.invalid.delete;&cInvalid usage! Correct usage: &b/report delete &e<id>" + "\n");
		    	writer.write("report.invalid.list;&cInvalid usage! Correct usage: &b/report list" + "\n");
		    	writer.write("report.delete.noconfirm;&cUse the delete command first! &b/report delete &e<id>" + "\n");
		    	writer.write("report.delete.deleted;&aReport with id &e%id% &adeleted!" + "\n");
		    	writer.write("report.exists;&cReport &e%id% &cdoesn't exists anymore!" + "\n");
		    	writer.write("report.show.id;&bID: &6%id%" + "\n");
		    	writer.write("report.show.reporter;&bReporter: &6%reporter%" + "\n");
		    	writer.write("report.show.victim;&bVictim: &6%victim%" + "\n");
		    	writer.write("report.show.server;&bServer: &6%server%" + "\n");
		    	writer.write("report.show.date;&bDate: &6%date%" + "\n");
		    	writer.write("report.show.delete;&bType &6/report delete &e%id% &bto delete this report!" + "\n");
		    	writer.write("report.alreadyprepared;&cYou have already prepared a report for deleting, &cplease wait &a30 &cseconds or delete that report!" + "\n");
		    	writer.write("report.delete.are.you.sure;&cIf you're sure you want to delete the report with id &e%id%, &cthen type &6/report &bconfirm." + "\n");
		    	writer.write("report.longerreason;&cYou need a longer reason!" + "\n");
		    	writer.write("report.notonline;&cPlayer &a%player% &cis not online!" + "\n");
		    	writer.write("report.player;&cPlayer &a%player% &cnot found!" + "\n");
		    	writer.write("report.timeout;&cYou can only make 1 report in &e15 &cminutes!" + "\n");
		    	writer.write("report.created;&aSuccessfully made a report for &e%player%&a!" + "\n");
		    	writer.write("report.cooldown.message;&cPlease do not spam this Command!" + "\n");
		    	writer.write("report.list;&9ID - Reporter - Victim - Server" + "\n");
		    	writer.write("report.notification.staff;&c&lUltimateReporter &8&l> &c%target% &bhas been reported by &a%player% &c&lUltimateReporter &8&l> &bReason: &e%reason% &8| &bServer: &e%server% &7(Click!)" + "\n");
		    	// This entry ends the file without a newline, so later runs see it as the last
		    	// line and the upgrade branch below does not fire.
		    	writer.write("Version;1.9 by SampleDev");
		    	writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			// Stays empty for an empty file, and startsWith then fails, so an empty file is left
			// unchanged.
			String lastLine = "";
			String readLine = "";
			ArrayList<String> lines = new ArrayList<String>();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(f));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				while ((readLine = reader.readLine()) != null) {
					lines.add(readLine);
					lastLine = readLine;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An old-format file ends with a permission entry; append the newer keys to it
			if(lastLine.startsWith("ultimatereporter.list")) {
				 try {
					 // FileWriter without append truncates the file, which is why every old line
					 // is written back before the new entries.
					 FileWriter writer = new FileWriter(f);
					 for(String s : lines)
					    	writer.write(s + "\n");
					 writer.write("report.player;&cPlayer %player% not found!" + "\n");
					 writer.write("report.info.lookup;&9/report lookup <name>" + "\n");
					 // Ending with this entry makes the upgraded file's last line no longer match
					 // ultimatereporter.list, so the keys are appended only once.
					 writer.write("Version;1.9");
					 writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
	}
	
	/**
	 * Builds a report from known values without touching the database. id stays 0, so exists
	 * matches by content.
	 */
	private Report(UUID reporterId, UUID victimId, String reporterName, String victimName, String server, String comment) {
		this.reporterId = reporterId;
		this.victimId = victimId;
		this.reporterName = reporterName;
		this.victimName = victimName;
		this.server = server;
		this.comment = comment;
	}
	
	/**
	 * Only the UUIDs and comment are given; both names and the server come from database lookups
	 * keyed on that triple. id stays 0.
	 */
	private Report(UUID reporterId, UUID victimId, String comment) throws SQLException {
		this.reporterName = ReportQueries.findReporterNick(reporterId, victimId, comment);
		this.victimName = ReportQueries.findVictimNick(reporterId, victimId, comment);
		this.reporterId = reporterId;
		this.victimId = victimId;
		this.server = ReportQueries.findLocation(reporterId, victimId, comment);
		this.comment = comment;
	}
	
	@SuppressWarnings("unused")
	private Report(String reporterName, String victimName, String comment) throws SQLException {
		this.reporterId = ReportQueries.findReporterUuid(reporterName, victimName, comment);
		this.victimId = ReportQueries.findVictimUuid(reporterName, victimName, comment);
		this.server = ReportQueries.findLocation(reporterId, victimId, comment);
		this.comment = comment;
		this.reporterName = reporterName;
		this.victimName = victimName;
	}
	
	private static void initialize() {
		
	}
	
	/**
	 * Each column is read by a separate query on the same ID. If no row has this ID, every field
	 * stays null and hidden stays false, so exists is the way to tell whether the report is
	 * present.
	 */
	public Report(int idCheck) throws SQLException {
		this.id = idCheck;	
		Statement statement = UltimateReporterPlugin.connection.createStatement();
		ResultSet results = statement.executeQuery("SELECT * FROM `reports` WHERE `ID`='" + id + "';");
		// UUID.fromString throws if the column text is not a UUID, so one malformed row makes the
		// constructor fail.
		this.reporterId = !results.next() ? null : UUID.fromString(results.getString("UUID_reporter"));
		statement.close();
		statement = UltimateReporterPlugin.connection.createStatement();
		results = statement.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
		this.victimId = !results.next() ? null : UUID.fromString(results.getString("UUID_victim"));
		statement.close();
		statement = UltimateReporterPlugin.connection.createStatement();
		results = statement.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
		this.server = !results.next() ? null : results.getString("Location");
		// The comment comes through ReportQueries by ID rather than from this result set.
		this.comment = ReportQueries.getComment(id);
		statement.close();
		statement = UltimateReporterPlugin.connection.createStatement();
		results = statement.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
		this.reporterName = !results.next() ? null : results.getString("Nick_reporter");
		statement.close();
		statement = UltimateReporterPlugin.connection.createStatement();
		results = statement.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
		// Each query opens a fresh Statement and closes it before the next, so only one statement
		// is open at a time.
		this.victimName = !results.next() ? null : results.getString("Nick_victim");	
		statement.close();
		statement = UltimateReporterPlugin.connection.createStatement();
		results = statement.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
		this.date = !results.next() ? null : results.getTimestamp("Date");	
		statement.close();
		statement = UltimateReporterPlugin.connection.createStatement();
		results = statement.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
		this.hidden = !results.next() ? false : Boolean.parseBoolean(results.getString("Hidden"));
		statement.close();
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * When missing, the UUID is looked up by reporter name, victim name and comment, and each of
	 * those is fetched through its own getter first, which may query as well.
	 */
	public UUID getReporterId() throws SQLException {
		if (reporterId == null)
			reporterId = ReportQueries.findReporterUuid(getReporterName(), getVictimName(), getComment());
		return reporterId;
	}
	
	public UUID getVictimId() throws SQLException {
		if (victimId == null)
			victimId = ReportQueries.findVictimUuid(getReporterName(), getVictimName(), getComment());
		return victimId;
	}
	
	/**
	 * Unlike getReporterId, this passes the raw fields, so a null UUID or comment reaches the
	 * lookup as null rather than being resolved first.
	 */
	public String getReporterName() throws SQLException {
		if (reporterName == null) {
			reporterName = ReportQueries.findReporterNick(reporterId, victimId, comment);
			System.out.print("Test");
		}
		return reporterName;
	}
	
	/**
	 * Same lookup as getReporterName, on the same raw fields.
	 */
	public String getVictimName() throws SQLException {
		if (victimName == null)
			victimName = ReportQueries.findVictimNick(reporterId, victimId, comment);
		return victimName;
	}
	
	/**
	 * Goes through the getters, so missing UUIDs or a missing comment are resolved before the
	 * location lookup.
	 */
	public String getServer() throws SQLException {
		if (server == null)
			server = ReportQueries.findLocation(getReporterId(), getVictimId(), getComment()); 
		return server;
	}
	
	/**
	 * Looks up by getId, so a report with id 0 queries ID 0.
	 */
	public String getComment() throws SQLException {
		if (comment == null)
			comment = ReportQueries.getComment(getId());
		return comment;
	}
	
	/**
	 * Returns false for every report; no field or row is consulted.
	 */
	public boolean isClosed() {
		return false;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	/**
	 * Resolves reporter, victim and comment first, then returns null unless the reporter and the
	 * victim each appear in some row. The Date comes from the first row with this reporter, victim
	 * and comment, and is cached once found.
	 */
	public Timestamp getDate() throws SQLException {
		if(date == null) {
			// These locals shadow the fields and come from the getters, so any missing value is
			// resolved before the queries.
			UUID reporterId = getReporterId();
			UUID victimId = getVictimId();
			String comment = getComment();
			Statement statement = UltimateReporterPlugin.connection.createStatement();
			// The same Statement runs the next query, and under JDBC that closes this ResultSet.
			// That is acceptable here, because only next() is used from it.
			ResultSet results = statement.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + reporterId.toString() + "';");
			Timestamp timestamp;
			if(!results.next()) {
				timestamp = null;
			}else {
				results = statement.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='" + victimId.toString() + "';");
				if(!results.next()) {
					timestamp = null;
				}else {
					PreparedStatement commentStatement = UltimateReporterPlugin.connection.prepareStatement("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?");
					commentStatement.setString(1, reporterId.toString());
					commentStatement.setString(2, victimId.toString());
					commentStatement.setString(3, comment);
					results = commentStatement.executeQuery();
					timestamp = !results.next() ? null : results.getTimestamp("Date");
					commentStatement.close();
				}
			}
			statement.close();
			// When no row matched, date stays null, and the next call repeats all the queries.
			date = timestamp;
		}
		return date;
	}
	
	/**
	 * An id of 0 means this report was not loaded by ID, so a match is sought by reporter UUID,
	 * victim UUID and comment instead. The comment only counts in a row of this reporter and
	 * victim.
	 */
	public boolean exists() throws SQLException {
		if(id == 0) {
			Statement statement = UltimateReporterPlugin.connection.createStatement();
			// On this path reporterId and victimId must already be set; a null UUID makes toString
			// throw.
			ResultSet results = statement.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + reporterId.toString() + "';");
			boolean reporterFound = false;
			if(results.next()) reporterFound = true;
			boolean victimFound = false;
			results = statement.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='" + victimId.toString() + "';");
			if(results.next()) victimFound = true;
			boolean commentFound = false;
			// A PreparedStatement binds the comment as a parameter, so quotes in the comment text
			// do not break the query.
			PreparedStatement commentStatement = UltimateReporterPlugin.connection.prepareStatement("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?");
			commentStatement.setString(1, reporterId.toString());
			commentStatement.setString(2, victimId.toString());
			commentStatement.setString(3, comment);
			results = commentStatement.executeQuery();
			if(results.next()) commentFound = true;
			statement.close();
			commentStatement.close();
			if (reporterFound && victimFound && commentFound) return true;
			return false;
		}else {
			Statement statement = UltimateReporterPlugin.connection.createStatement();
			// Only row presence counts here; the stored fields are not compared with the row.
			ResultSet results = statement.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
			boolean found = results.next();
			statement.close();
			if(found) return true;
			return false;
		}
		
	}
	
	/**
	 * Inserts only when exists finds no match, so submitting the same report twice adds one row.
	 * The row is built from the two players and this report's comment.
	 */
	public void submit(ProxiedPlayer reporter, ProxiedPlayer victim) throws SQLException {
		if(!exists()) {
			// The inserted row takes its players from the arguments, not from reporterId and
			// victimId, so callers should pass the same two players that exists checked against.
			ReportQueries.insertReport(reporter, victim, comment);
		}
	}
	    
}
