/*
 * Static helpers that read and write rows of a MySQL `reports` table through the shared connection
 * Main.c, so that connection must be open before any call. PrepareDatabase creates the table,
 * addReport inserts a row stamped with the current time, and deleteReport only marks a row hidden.
 * The lookups find a row either by its numeric ID or by a reporter, victim and comment taken
 * together, and return null (0 for getID) when nothing matches. The Answered and Hidden flags are
 * stored as text and read back with Boolean.parseBoolean, so only the text "true", in any case,
 * counts as set.
 */
package me.elveTix.UltimateReporter.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.elveTix.UltimateReporter.Main;
import me.elveTix.UltimateReporter.util.Report;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * All members are static, and the class keeps no state of its own; the only shared state is the
 * connection Main.c.
 */
public class Utils {

	/**
	 * Writes one row and lets the AUTO_INCREMENT `ID` column from PrepareDatabase assign its ID.
	 * Lookups by reporter, victim and comment later find this row again by those three values.
	 */
	public static void addReport(ProxiedPlayer reporter, ProxiedPlayer victim, String Comment) throws SQLException {

		Statement s = Main.c.createStatement();

		s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='"+reporter.getUniqueId().toString()+"';");
		s.close();
		// Location is the name of the proxy server the reporter is on when the report is made, not
		// the victim's server.
		String location = reporter.getServer().getInfo().getName().toString();
		long time = System.currentTimeMillis();
		Timestamp times = new Timestamp(time);
		PreparedStatement insert = Main.c.prepareStatement("INSERT INTO reports (`UUID_reporter`,`UUID_victim`,`Nick_reporter`,`Nick_victim`,`Location`,`Comment`,`Answered`,`Hidden`,`Date`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
		insert.setString(1, reporter.getUniqueId().toString());
		insert.setString(2, victim.getUniqueId().toString());
		insert.setString(3, reporter.getName());
		insert.setString(4, victim.getName());
		insert.setString(5, location);
		insert.setString(6, Comment);
		// Both flags start as the text "false", the form that isHidden, isAnswered and getReports
		// parse with Boolean.parseBoolean.
		insert.setString(7, String.valueOf(false));
		insert.setString(8, String.valueOf(false));
		insert.setTimestamp(9, times);
		insert.executeUpdate();
		insert.close();
	}

	/**
	 * Removes no row: the report stays in the table and is only marked hidden. Afterwards
	 * getReports leaves it out and isHidden returns true, but lookups by ID still find it. An
	 * unknown ID updates no rows and raises no error.
	 */
	public static void deleteReport(int id) throws SQLException {
		Statement s = Main.c.createStatement();
		s.executeUpdate("UPDATE `reports` SET `hidden`='true' WHERE `ID`='"+id+"';");
	}

	// a new report is allowed once 10 minutes have passed since the reporter's latest one
	public static boolean isAllowed(ProxiedPlayer reporter) throws SQLException {
			Statement s = Main.c.createStatement();
			ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='"+reporter.getUniqueId().toString()+"';");
			ArrayList<Integer> ids = new ArrayList<>();
			// A reporter with no earlier report is allowed at once.
			if(!ple.next()) return true;
			// Running a new query on the same Statement closes the previous ResultSet, which is no
			// longer read after this point.
			ResultSet pleq = s.executeQuery("SELECT * FROM `reports` ORDER BY `ID`;");
			if(!pleq.next()) return true;
			do {
				if(pleq.getString("UUID_reporter").equals(reporter.getUniqueId().toString())) {
					int id = pleq.getInt("ID");
					ids.add(id);
					System.out.print("id: "+id);
				}
			} while(pleq.next());
			// The rows come back in ID order, so the last matching ID is the reporter's latest
			// report.
			int place = ids.size()-1;
			System.out.print("place: "+place);
			// Reaching this line means the first query found a row for this reporter, so the list
			// is expected to hold at least one ID.
			int id = ids.get(place);
			ResultSet ple2 = s.executeQuery("SELECT * FROM `reports` WHERE `ID`='"+id+"';");
			boolean isallowed = false;
			if(ple2.next()) {
				Timestamp date = ple2.getTimestamp("Date");
				Date current = new Date();
				// setMinutes carries values above 59 into the next hour. For a report at 14:55 the
				// limit becomes 15:05; a call at 15:04 is refused and one at 15:06 is allowed.
				date.setMinutes(date.getMinutes()+10);
				// after() is strict, so a call at exactly the limit is still refused.
				if(current.after(date)) {
					isallowed = true;
				}
			}else {
				isallowed = true;
			}
			return isallowed;
	}

	/**
	 * Counts hidden rows as present, because it checks only the ID.
	 */
	public static boolean isInDatabase(int id) throws SQLException {
				Statement s = Main.c.createStatement();
				ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `ID` = '"+id+"';");
				if(ple.next()) {
					return true;
				}else {
					return false;
				}
	}

	/**
	 * True when one row has this reporter, this victim and this comment.
	 */
	public static boolean IsInDatabse(UUID reporter, UUID victim, String Comment) throws SQLException {
			boolean reporterFound = false;
			boolean victimFound = false;
			boolean commentFound = false;

			Statement s = Main.c.createStatement();
			ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='"+reporter.toString()+"';");

			if(ple.next()) {
				reporterFound = true;
			}
			ResultSet ple2 = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='"+victim.toString()+"';");
			if(ple2.next()) {
				victimFound=true;
			}
			// Requires all three values on one row. The two checks before it only show that each
			// UUID appears somewhere in the table, possibly on different rows.
			PreparedStatement byComment = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?");
			byComment.setString(1, reporter.toString());
			byComment.setString(2, victim.toString());
			byComment.setString(3, Comment);
			ResultSet ple3 = byComment.executeQuery();
			if(ple3.next()) {
				commentFound=true;
			}
			if(reporterFound && victimFound && commentFound) {
				return true;
			}else {
				return false;
			}
	}

	/**
	 * A return of 0 means that no row matched at any of the three steps.
	 */
	public static int getID(UUID reporter, UUID victim, String Comment) throws SQLException {
		int id=0;
			Statement s = Main.c.createStatement();
			ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='"+reporter.toString()+"';");
	        // Returns early when the reporter has no rows at all.
	        if(!ple.next()) return 0;
			ResultSet ple2 = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='"+victim.toString()+"';");
			if(!ple2.next()) {return 0;}
            PreparedStatement byComment = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?");
            byComment.setString(1, reporter.toString());
            byComment.setString(2, victim.toString());
            byComment.setString(3, Comment);
            ResultSet ple3 = byComment.executeQuery();
            if(!ple3.next()) {return 0;}
            // The ID comes from the first row with this reporter, victim and comment.
            id = ple3.getInt("ID");
     return id;
	}

	/**
	 * Matches on the nicknames stored when the report was made, so a player who has since changed
	 * name is found only by the old name. Returns null if any of the three steps finds nothing.
	 */
	public static UUID getUUID_reporter(String reporter, String victim, String Comment) throws SQLException {
			PreparedStatement byReporter = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `Nick_reporter`=?");
			byReporter.setString(1, reporter.toString());
			ResultSet ple = byReporter.executeQuery();
	        if(!ple.next()) return null;
		    PreparedStatement byVictim = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `Nick_victim`=?");
		    byVictim.setString(1, victim.toString());
		    ResultSet ple2 = byVictim.executeQuery();
		    if(!ple2.next()) return null;
		    PreparedStatement byComment = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `Nick_reporter`=? AND `Nick_victim`=? AND `Comment`=?");
		    byComment.setString(1, reporter);
		    byComment.setString(2, victim);
		    byComment.setString(3, Comment);
		    ResultSet ple3 = byComment.executeQuery();
		    if(!ple3.next()) return null;
		    UUID u = UUID.fromString(ple3.getString("UUID_reporter"));
		    return u;
	}

	/**
	 * Uses the same three-step nickname match as the reporter variant, but returns the victim's
	 * UUID from the first row that matches all three values.
	 */
	public static UUID getUUID_victim(String reporter, String victim, String Comment) throws SQLException {
			PreparedStatement byReporter = Main.c.prepareStatement("SELECT * FROM reports WHERE `Nick_reporter`=?");
			byReporter.setString(1, reporter.toString());
			ResultSet ple = byReporter.executeQuery();
			if(!ple.next()) return null;
			PreparedStatement byVictim = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `Nick_victim`=?");
			byVictim.setString(1, victim.toString());
			ResultSet ple2 = byVictim.executeQuery();
			if(!ple2.next()) return null;
			PreparedStatement byComment = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `Nick_reporter`=? AND `Nick_victim`=? AND `Comment`=?");
			byComment.setString(1, reporter);
			byComment.setString(2, victim);
			byComment.setString(3, Comment);
			ResultSet ple3 = byComment.executeQuery();
			if(!ple3.next()) return null;
			UUID u = UUID.fromString(ple3.getString("UUID_victim"));
			return u;

	}

	/**
	 * Returns null for an unknown ID. Hidden rows are still returned.
	 */
	public static UUID getUUID_reporter(int id) throws SQLException {
		Statement s = Main.c.createStatement();
		ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `ID`='"+id+"';");
		if(!ple.next()) return null;
		UUID u = UUID.fromString(ple.getString("UUID_reporter"));
		return u;
	}

	/**
	 * Returns null for an unknown ID. Hidden rows are still returned.
	 */
	public static UUID getUUID_victim(int id) throws SQLException {
		Statement s = Main.c.createStatement();
		ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `ID` = '"+id+"';");
		if(!ple.next()) return null;
		UUID u = UUID.fromString(ple.getString("UUID_victim"));
		return u;
	}

	@SuppressWarnings("unused")
	public static String getName_Reporter(UUID reporter, UUID victim, String Comment) throws SQLException {
			Statement s = Main.c.createStatement();
			ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='"+reporter.toString()+"';");
		    
		    // The comments are keyed by victim UUID. If the reporter has several reports on one
		    // victim, only the comment from the last such row is kept.
		    HashMap<UUID, String> comments = new HashMap<UUID, String>();
		    // The reporter's name in the row whose comment the map keeps, by the same victim UUID.
		    HashMap<UUID, String> names = new HashMap<UUID, String>();
		    
		    // Loads every row for this reporter into the two maps. Because both maps are keyed by
		    // victim UUID, a later row replaces an earlier one for the same victim.
		    while(ple.next()) {
		          comments.put(UUID.fromString(ple.getString("UUID_victim")), ple.getString("Comment"));
		          names.put(UUID.fromString(ple.getString("UUID_victim")), ple.getString("Nick_reporter"));
		    }
		    
		    String name = null;  
			// Only the entry for the given victim can match, and the name is read under the same
			// key, so it comes from the same row as the comment. For example, if the rows (V,
			// "hack") and then (V, "fly") come back in that order, the map keeps "fly", and a call
			// with "hack" returns null even though that row exists.
			for(Map.Entry<UUID, String> entry : comments.entrySet()) {
		    	if(entry.getKey().equals(victim) && entry.getValue().equals(Comment)) {
		    		name = names.get(entry.getKey());
		    		System.out.print("Test2");
		    	}
		    }
            return name;
	}

	@SuppressWarnings("unused")
	public static String getName_Victim(UUID reporter, UUID victim, String Comment) throws SQLException {
            Statement s = Main.c.createStatement();
			ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='"+reporter.toString()+"';");
			if(!ple.next()) return null;
			ResultSet ple2 = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='"+victim.toString()+"';");
			if(!ple2.next()) return null;
			PreparedStatement byComment = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?");
			byComment.setString(1, reporter.toString());
			byComment.setString(2, victim.toString());
			byComment.setString(3, Comment);
			ResultSet ple3 = byComment.executeQuery();
			if(!ple3.next()) return null;
			return ple3.getString("Nick_victim");

	}

	/**
	 * Returns the stored nickname, which may differ from the player's current name. Gives null for
	 * an unknown ID.
	 */
	public static String getName_Reporter(int id) throws SQLException {
            Statement s = Main.c.createStatement();
		    ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `ID` = '"+id+"';");
            if(!ple.next()) return null;
            String name = ple.getString("Nick_reporter");
            return name;
	}

	public static String getName_Victim(int id) throws SQLException {
		Statement s = Main.c.createStatement();
		ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `ID` = '"+id+"';");
		if(!ple.next()) return null;
		String name = ple.getString("Nick_victim");
		return name;
	}

	/**
	 * Returns the server name that addReport recorded for the first row with all three values, or
	 * null if any step fails.
	 */
	public static String getLocation(UUID reporter, UUID victim, String Comment) throws SQLException {
		Statement s = Main.c.createStatement();
	    ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='"+reporter.toString()+"';");
        if(!ple.next()) return null;
	    ResultSet ple2 = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='"+victim.toString()+"';");
        if(!ple2.next()) return null;
	    PreparedStatement byComment = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?");
	    byComment.setString(1, reporter.toString());
	    byComment.setString(2, victim.toString());
	    byComment.setString(3, Comment);
	    ResultSet ple3 = byComment.executeQuery();
	    if(!ple3.next()) return null;
	    String location = ple3.getString("Location");
	    return location;
	}

	public static String getLocation(int id) throws SQLException {
		Statement s = Main.c.createStatement();
		ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `ID` = '"+id+"';");
		if(!ple.next()) return null;
		String location = ple.getString("Location");
		return location;
	}

	/**
	 * Returns null for an unknown ID and does not check the Hidden flag.
	 */
	public static String getComment(int id) throws SQLException {
		Statement s = Main.c.createStatement();
		ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `ID` = '"+id+"';");
		if(!ple.next()) return null;
		return ple.getString("Comment");
	}

	/**
	 * The timestamp is the one set in addReport from System.currentTimeMillis(). The same
	 * three-step match as getLocation decides which row it comes from.
	 */
	public static Timestamp getDate(UUID reporter, UUID victim, String Comment) throws SQLException {
		Statement s = Main.c.createStatement();
		ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='"+reporter.toString()+"';");
		if(!ple.next()) return null;
		ResultSet ple2 = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='"+victim.toString()+"';");
		if(!ple2.next()) return null;
		PreparedStatement byComment = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?");
		byComment.setString(1, reporter.toString());
		byComment.setString(2, victim.toString());
		byComment.setString(3, Comment);
		ResultSet ple3 = byComment.executeQuery();
		if(!ple3.next()) return null;
		Timestamp date = ple3.getTimestamp("Date");
		return date;
	}

	public static Timestamp getDate(int id) throws SQLException {
		Statement s = Main.c.createStatement();
		ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `ID` = '"+id+"';");
		if(!ple.next()) return null;
		Timestamp date = ple.getTimestamp("Date");
		return date;
	}

	/**
	 * Each visible row becomes a Report built from its ID alone. The query has no ORDER BY, so the
	 * list follows whatever order the database returns.
	 */
	public static ArrayList<Report> getReports() throws SQLException {
			Statement s = Main.c.createStatement();
		    ResultSet ple = s.executeQuery("SELECT * FROM reports;");
		    ArrayList<Report> reports = new ArrayList<Report>();
		    while(ple.next()) {
		   	    int id = ple.getInt("ID");
		   	    UUID reporter = UUID.fromString(ple.getString("UUID_reporter"));
			    UUID victim = UUID.fromString(ple.getString("UUID_victim"));
			    String reporterName = ple.getString("Nick_reporter");
			    String victimName = ple.getString("Nick_victim");
			    String location = ple.getString("Location");
			    String comment = ple.getString("Comment");
			    boolean answered = Boolean.parseBoolean(ple.getString("Answered"));
			    // Boolean.parseBoolean(null) is false, so a row with a NULL Hidden value is
			    // included.
			    boolean hidden = Boolean.parseBoolean(ple.getString("Hidden"));
			    Timestamp date = ple.getTimestamp("Date");
			    
			    Report report = new Report(id);
			    if(!hidden) {
			        reports.add(report);
			    }
			}
		    return reports;
	}

	/**
	 * Because of IF NOT EXISTS, calling this again leaves an existing table and its rows
	 * unchanged. The AUTO_INCREMENT primary key is the source of the IDs that every by-ID lookup
	 * uses.
	 */
	public static void PrepareDatabase() throws SQLException {

		Statement s = Main.c.createStatement();
		s.executeUpdate("CREATE TABLE IF NOT EXISTS `reports` (`ID` int(11) NOT NULL AUTO_INCREMENT, `UUID_reporter` varchar(50) DEFAULT NULL, `UUID_victim` varchar(50) DEFAULT NULL, `Nick_reporter` varchar(50) DEFAULT NULL,`Nick_victim` varchar(50) DEFAULT NULL, `Location` varchar(50) DEFAULT NULL, `Comment` varchar(50) DEFAULT NULL,`Answered` varchar(50) DEFAULT NULL, `Hidden` varchar(50) DEFAULT NULL, `Date` timestamp NULL DEFAULT NULL,PRIMARY KEY (`ID`)) ENGINE=InnoDB DEFAULT CHARSET=latin1;");
	}
	
	/**
	 * Unlike getReports, this does not filter on Hidden, so hidden reports are included.
	 */
	public static ArrayList<Report> getReportsByNameReporter(String name) throws SQLException {
		PreparedStatement byReporter = Main.c.prepareStatement("SELECT * FROM reports WHERE `Nick_reporter`=?");
		byReporter.setString(1, name);
	    ResultSet ple = byReporter.executeQuery();
	    ArrayList<Report> reports = new ArrayList<Report>();
	    while(ple.next()) {
	   	    int id = ple.getInt("ID");
		    
		    Report report = new Report(id);
		    reports.add(report);
		}
	    return reports;
	}
	
	/**
	 * Does not check Hidden, so reports removed with deleteReport are still listed.
	 */
	public static ArrayList<Report> getReportsByNameVictim(String name) throws SQLException {
		PreparedStatement byVictim = Main.c.prepareStatement("SELECT * FROM reports WHERE `Nick_victim`=?");
		byVictim.setString(1, name);
	    ResultSet ple = byVictim.executeQuery();
	    ArrayList<Report> reports = new ArrayList<Report>();
	    while(ple.next()) {
	   	    int id = ple.getInt("ID");
	   	    UUID reporter = UUID.fromString(ple.getString("UUID_reporter"));
		    UUID victim = UUID.fromString(ple.getString("UUID_victim"));
		    String reporterName = ple.getString("Nick_reporter");
		    String victimName = ple.getString("Nick_victim");
		    String location = ple.getString("Location");
		    String comment = ple.getString("Comment");
		    boolean answered = Boolean.parseBoolean(ple.getString("Answered"));
		    boolean hidden = Boolean.parseBoolean(ple.getString("Hidden"));
		    Timestamp date = ple.getTimestamp("Date");
		    
		    Report report = new Report(id);
		    reports.add(report);
		}
	    return reports;
	}
	
	/**
	 * True if any row, hidden or not, has this nickname as victim.
	 */
	public static boolean nameExistsVictim(String name) throws SQLException {
		PreparedStatement byVictim = Main.c.prepareStatement("SELECT * FROM reports WHERE `Nick_victim`=?");
		byVictim.setString(1, name);
	    ResultSet ple = byVictim.executeQuery();
	    
	    if(!ple.next()) {
	    	return false;
	    }else {
	    	return true;
	    }
	
}
	
	/**
	 * True if any row, hidden or not, has this nickname as reporter.
	 */
	public static boolean nameExistsReporter(String name) throws SQLException {
		PreparedStatement byReporter = Main.c.prepareStatement("SELECT * FROM reports WHERE `Nick_reporter`=?");
		byReporter.setString(1, name);
	    ResultSet ple = byReporter.executeQuery();
	    
	    if(!ple.next()) {
	    	return false;
	    }else {
	    	return true;
	    }
		
}

	/**
	 * An unknown ID gives false, the same answer as a row that is not hidden.
	 */
	public static boolean isHidden(int id) throws SQLException {
		Statement s = Main.c.createStatement();
		ResultSet ple = s.executeQuery("SELECT * FROM `reports` WHERE `ID` = '"+id+"';");
		if(!ple.next()) return false;
		return Boolean.parseBoolean(ple.getString("Hidden"));
	}

	/**
	 * An unknown ID gives false, the same answer as a report not answered.
	 */
	public static boolean isAnswered(int id) throws SQLException {
		// Closing the statement at the end of the try block also closes its ResultSet.
		try (PreparedStatement byId = Main.c.prepareStatement("SELECT * FROM `reports` WHERE `ID` = ?")) {
			byId.setInt(1, id);
			ResultSet ple = byId.executeQuery();
			// The && short-circuits, so the Answered column is read only when a row exists.
			return ple.next() && Boolean.parseBoolean(ple.getString("Answered"));
		}
	}

}
