/*
 * Reads and writes rows of the MySQL `reports` table through static helpers that all share the
 * connection in UltimateReporterPlugin.connection, so that connection must be open and createTable
 * must have run before any other call. A report row is found by its AUTO_INCREMENT ID, by reporter
 * UUID, victim UUID and comment together, or by the two nicks and the comment. Answered and Hidden
 * are kept as the text true or false. Lookups with bound parameters go through queryWithValue,
 * which returns an in-memory copy of the rows, while lookups by ID or UUID build their SQL text
 * and close their own statement before returning.
 */
package me.elveTix.UltimateReporter.database;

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

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import me.elveTix.UltimateReporter.UltimateReporterPlugin;
import me.elveTix.UltimateReporter.report.Report;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class ReportQueries
{

    public static void insertReport(ProxiedPlayer p, ProxiedPlayer reportedp, String comment) throws SQLException {
        // Both statements are closed when the block ends, whether the insert succeeds or fails.
        try (Statement s = UltimateReporterPlugin.connection.createStatement();
                PreparedStatement insert = UltimateReporterPlugin.connection.prepareStatement("INSERT INTO reports (`UUID_reporter`,`UUID_victim`,`Nick_reporter`,`Nick_victim`,`Location`,`Comment`,`Answered`,`Hidden`,`Date`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"))
        {
            s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + p
                    .getUniqueId().toString() + "';");

            // The reporter's current server name goes into the Location column, which getLocation
            // and findLocation read back.
            String server = p.getServer().getInfo().getName().toString();

            long time = System.currentTimeMillis();
            Timestamp timestamp = new Timestamp(time);

            insert.setString(1, p.getUniqueId().toString());
            insert.setString(2, reportedp.getUniqueId().toString());
            insert.setString(3, p.getName());
            insert.setString(4, reportedp.getName());
            insert.setString(5, server);
            insert.setString(6, comment);
            // Answered and Hidden start as the text false; hideReport later writes true, and
            // readers turn the text into a flag with Boolean.parseBoolean.
            insert.setString(7, "false");
            insert.setString(8, "false");
            // Date is the proxy's current time, the value isOnCooldown later compares against.
            insert.setTimestamp(9, timestamp);
            insert.executeUpdate();
        }
        catch (Throwable ex)
        {
            // Any failure, checked or not, reaches the caller unchanged; an SQLException is
            // declared, so callers can catch it.
            throw sneakyThrow(ex);
        }
    }

    public static void hideReport(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        // `hidden` reaches the Hidden column because MySQL column names ignore letter case; an ID
        // with no row updates nothing and raises no error.
        s1.executeUpdate("UPDATE `reports` SET `hidden`='true' WHERE `ID`='" + id + "';");
        s1.close();

    }

    /**
     * Returns true when the reporter has no rows, and otherwise compares the Date of a collected
     * row ID with the current time.
     */
    private static boolean isOnCooldown(ProxiedPlayer reporter) {
        try {
            Statement s;
            s = UltimateReporterPlugin.connection.createStatement();
            ResultSet rs;
            rs = s.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + reporter.getUniqueId().toString() + "';");

            ArrayList<Integer> ids = new ArrayList<>();

            if(!rs.next()) {
                return true;
            }

            ResultSet rows;
            rows = s.executeQuery("SELECT * FROM `reports`;");

            if(!rows.next()) {
                return true;
            }

            // Scans the rows after the one read by the check above and collects the ID of each row
            // whose UUID_reporter equals this reporter's UUID.
            while(rows.next()) {
                if(rows.getString("UUID_reporter").equals(reporter.getUniqueId().toString())) {
                    int id = rows.getInt("ID");
                    ids.add(id);
                    System.out.print("id: " + id);
                }
            }

            // Picks the last collected ID; with IDs 3, 7 and 12 collected, place is 2 and theID is
            // 12.
            int place = ids.size() - 1;
            System.out.print("place: " + place);
            int theID = ids.get(place);

            ResultSet rss;
            rss = s.executeQuery("SELECT * FROM `reports` WHERE `ID`='" + theID + "';");

            if(rs.next()) {
                Timestamp date = rss.getTimestamp("Date");

                Date now = new Date();
                // The stored date is moved ten minutes forward, so true comes back once more than
                // ten minutes have passed since that row's Date; a row stored at minute 0 gives
                // false at minute 5 and true at minute 11.
                date.setMinutes(date.getMinutes() + 10);
                if(now.after(date)) {
                    return true;
                } else {
                    return false;
                }
            }

            return true;
        } catch (Throwable ex) {
            // A checked SQLException leaves through sneakyThrow even though this method declares
            // none.
            throw sneakyThrow(ex);
        }

    }

    public static boolean reportExists(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
        // One row with this ID is enough for true.
        if(rs1.next()) {
            s1.close();
            return true;
        }

        s1.close();
        return false;

    }

    /**
     * True when one row has this reporter, this victim and this comment.
     */
    public static boolean hasReport(UUID reporter_uuid, UUID victim_uuid, String comment) throws SQLException {

        boolean reporterFound = false;
        boolean victimFound = false;
        boolean commentFound = false;
        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + reporter_uuid.toString() + "';");
        if(rs1.next()) {
            reporterFound = true;
        }

        ResultSet rs2;
        rs2 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='" + victim_uuid.toString() + "';");
        if(rs2.next()) {
            victimFound = true;
        }
        // Closing the statement also closes rs1 and rs2, but their outcomes are already kept in
        // the two flags.
        s1.close();

        ResultSet rs3;
        // A row that matches all three values also matches each of the two lookups above, so the
        // result is true exactly when this lookup finds a row.
        rs3 = queryWithValue("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?;", reporter_uuid.toString(), victim_uuid.toString(), comment);
        if(rs3.next()) {
            commentFound = true;
        }

        if(reporterFound && victimFound && commentFound) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns 0 when no row matches; AUTO_INCREMENT IDs start at 1 by default, so 0 names no real
     * row.
     */
    @SuppressWarnings("unused")
    private static int getReportId(UUID reporter_uuid, UUID victim_uuid, String comment) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + reporter_uuid.toString() + "';");
        if(!rs1.next()) {
            s1.close();
            return 0;
        }

        ResultSet rs2;
        rs2 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='" + victim_uuid.toString() + "';");
        if(!rs2.next()) {
            s1.close();
            return 0;
        }
        s1.close();

        ResultSet rs3;
        rs3 = queryWithValue("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?;", reporter_uuid.toString(), victim_uuid.toString(), comment);
        if(!rs3.next()) {
            return 0;
        }

        // rs3 is an in-memory copy, so its ID can be read although the statement behind it is
        // already closed.
        return rs3.getInt("ID");

    }

    /**
     * Returns null when any of the three lookups finds no row. Otherwise it reads the reporter
     * UUID from the first row with these two nicks and this comment.
     */
    public static UUID findReporterUuid(String reporterNick, String victimNick, String comment) throws SQLException {

        ResultSet rs1;
        // A null nick throws NullPointerException at toString before any query runs.
        rs1 = queryWithValue("SELECT * FROM `reports` WHERE `Nick_reporter`=?;", reporterNick.toString());
        if(!rs1.next()) {
            return null;
        }

        ResultSet rs2;
        rs2 = queryWithValue("SELECT * FROM `reports` WHERE `Nick_victim`=?;", victimNick.toString());
        if(!rs2.next()) {
            return null;
        }

        ResultSet rs3;
        // Once the two lookups above found rows, only this one decides the outcome; when several
        // rows share both nicks and the comment, the first row returned is used.
        rs3 = queryWithValue("SELECT * FROM `reports` WHERE `Nick_reporter`=? AND `Nick_victim`=? AND `Comment`=?;", reporterNick, victimNick, comment);
        if(!rs3.next()) {
            return null;
        }

        // UUID.fromString throws IllegalArgumentException when the stored text is not a UUID.
        return UUID.fromString(rs3.getString("UUID_reporter"));

    }

    /**
     * Runs the same three lookups as findReporterUuid and returns the victim UUID of the first row
     * matching both nicks and the comment, or null when any lookup finds nothing.
     */
    public static UUID findVictimUuid(String reporterNick, String victimNick, String comment) throws SQLException {

        ResultSet rs1;
        rs1 = queryWithValue("SELECT * FROM reports WHERE `Nick_reporter`=?;", reporterNick.toString());
        if(!rs1.next()) {
            return null;
        }

        ResultSet rs2;
        rs2 = queryWithValue("SELECT * FROM `reports` WHERE `Nick_victim`=?;", victimNick.toString());
        if(!rs2.next()) {
            return null;
        }

        ResultSet rs3;
        rs3 = queryWithValue("SELECT * FROM `reports` WHERE `Nick_reporter`=? AND `Nick_victim`=? AND `Comment`=?;", reporterNick, victimNick, comment);
        if(!rs3.next()) {
            return null;
        }

        return UUID.fromString(rs3.getString("UUID_victim"));

    }

    public static UUID getReporterUuid(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `ID`='" + id + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        // The UUID is read before the statement closes, because closing it also closes rs1; a NULL
        // UUID_reporter makes UUID.fromString throw.
        UUID reporterUuid = UUID.fromString(rs1.getString("UUID_reporter"));
        s1.close();

        return reporterUuid;

    }

    public static UUID getVictimUuid(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        // Read before close for the same reason; a NULL or malformed UUID_victim throws instead of
        // returning null.
        UUID victimUuid = UUID.fromString(rs1.getString("UUID_victim"));
        s1.close();

        return victimUuid;

    }

    public static String findReporterNick(UUID reporterUuid, UUID victimUuid, String comment) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + reporterUuid.toString() + "';");

        // The comments are keyed by victim UUID. If this reporter filed several reports against
        // one victim, only the comment of the last row read is kept.
        Map<UUID, String> comments = new HashMap<>();
        // The reporter's nick in the row whose comment is kept, by the same victim UUID.
        Map<UUID, String> nicks = new HashMap<>();

        while(rs1.next()) {
            comments.put(UUID.fromString(rs1.getString("UUID_victim")), rs1.getString("Comment"));
            nicks.put(UUID.fromString(rs1.getString("UUID_victim")), rs1.getString("Nick_reporter"));
        }
        // Both maps are filled before the statement closes, because closing it also closes rs1.
        s1.close();

        String nick = null;

        // Keys are unique, so only the entry for victimUuid can match; rows (V1, hack) then (V1,
        // fly) leave comments as {V1=fly}, so asking for V1 with hack returns null and asking with
        // fly returns that row's nick.
        for (Map.Entry<UUID, String> entry : comments.entrySet()) {
            if (entry.getKey().equals(victimUuid) && entry.getValue().equals(comment)) {
                nick = nicks.get(entry.getKey());
                System.out.print("Test2");
            }
        }

        return nick;

    }

    /**
     * Follows the same three-lookup pattern as hasReport and returns the victim nick of the first
     * row matching all three values, or null when any lookup finds nothing.
     */
    public static String findVictimNick(UUID reporterUuid, UUID victimUuid, String comment) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + reporterUuid.toString() + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        ResultSet rs2;
        rs2 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='" + victimUuid.toString() + "';");
        if(!rs2.next()) {
            s1.close();
            return null;
        }
        s1.close();

        ResultSet rs3;
        rs3 = queryWithValue("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?;", reporterUuid.toString(), victimUuid.toString(), comment);
        if(!rs3.next()) {
            return null;
        }

        return rs3.getString("Nick_victim");

    }

    public static String getReporterNick(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        // The nick is read before closing the statement, since closing it also closes rs1.
        String nick = rs1.getString("Nick_reporter");
        s1.close();

        return nick;

    }

    public static String getVictimNick(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        String nick = rs1.getString("Nick_victim");
        s1.close();

        return nick;

    }

    /**
     * Uses the same three lookups as hasReport and returns the Location, the server name stored by
     * insertReport, from the first row matching all three values.
     */
    public static String findLocation(UUID reporterUuid, UUID victimUuid, String comment) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + reporterUuid.toString() + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        ResultSet rs2;
        rs2 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='" + victimUuid.toString() + "';");
        if(!rs2.next()) {
            s1.close();
            return null;
        }
        s1.close();

        ResultSet rs3;
        rs3 = queryWithValue("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?;", reporterUuid.toString(), victimUuid.toString(), comment);
        if(!rs3.next()) {
            return null;
        }

        return rs3.getString("Location");

    }

    public static String getLocation(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        // Read before the statement closes; a row whose Location is NULL also yields null, the
        // same value as a missing ID.
        String location = rs1.getString("Location");
        s1.close();

        return location;

    }

    public static String getComment(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        // Read before the statement closes; a NULL Comment returns null, the same as when no row
        // has this ID.
        String comment = rs1.getString("Comment");
        s1.close();

        return comment;

    }

    public static Timestamp findDate(UUID reporterUuid, UUID victimUuid, String comment) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_reporter`='" + reporterUuid.toString() + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        ResultSet rs2;
        rs2 = s1.executeQuery("SELECT * FROM `reports` WHERE `UUID_victim`='" + victimUuid.toString() + "';");
        if(!rs2.next()) {
            s1.close();
            return null;
        }
        s1.close();

        ResultSet rs3;
        rs3 = queryWithValue("SELECT * FROM `reports` WHERE `UUID_reporter`=? AND `UUID_victim`=? AND `Comment`=?;", reporterUuid.toString(), victimUuid.toString(), comment);
        if(!rs3.next()) {
            return null;
        }

        // getTimestamp returns null for an SQL NULL, so a matching row without a Date gives the
        // same result as no match.
        return rs3.getTimestamp("Date");

    }

    public static Timestamp getDate(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
        if(!rs1.next()) {
            s1.close();
            return null;
        }

        // Read before the statement closes; null here can mean either no row with this ID or a
        // NULL Date.
        Timestamp date = rs1.getTimestamp("Date");
        s1.close();

        return date;

    }

    /**
     * Returns a list of Report objects, one per row whose Hidden text does not parse as true.
     * Rows are read in the order MySQL returns them.
     */
    public static ArrayList<Report> getAllReports() throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM reports;");
        ArrayList<Report> list = new ArrayList<Report>();
        while(rs1.next()) {
            int id = rs1.getInt("ID");
            // A row with NULL or malformed UUID text makes UUID.fromString throw, which ends the
            // whole call without returning a list.
            UUID reporter_uuid = UUID.fromString(rs1.getString("UUID_reporter"));
            UUID victim_uuid = UUID.fromString(rs1.getString("UUID_victim"));
            String reporter_nick = rs1.getString("Nick_reporter");
            String victim_nick = rs1.getString("Nick_victim");
            String server = rs1.getString("Location");
            String comment = rs1.getString("Comment");
            boolean answered = Boolean.parseBoolean(rs1.getString("Answered"));
            boolean hidden = Boolean.parseBoolean(rs1.getString("Hidden"));
            Timestamp date = rs1.getTimestamp("Date");

            // Only the ID is passed to the Report.
            Report r = new Report(id);

            // A NULL Hidden parses as false, so such rows are kept in the list.
            if(hidden) continue;

            list.add(r);

        }
        s1.close();

        return list;

    }

    public static void createTable() throws SQLException {

        Statement statement;
        statement = UltimateReporterPlugin.connection.createStatement();
        // IF NOT EXISTS leaves an existing table and its rows as they are, so repeated calls
        // change nothing. Answered and Hidden are varchar columns holding the text true or false,
        // and every text column, Comment included, is sized for at most 50 characters.
        statement.executeUpdate(
                "CREATE TABLE IF NOT EXISTS `reports` (`ID` int(11) NOT NULL AUTO_INCREMENT, `UUID_reporter` varchar(50) DEFAULT NULL, `UUID_victim` varchar(50) DEFAULT NULL, `Nick_reporter` varchar(50) DEFAULT NULL,`Nick_victim` varchar(50) DEFAULT NULL, `Location` varchar(50) DEFAULT NULL, `Comment` varchar(50) DEFAULT NULL,`Answered` varchar(50) DEFAULT NULL, `Hidden` varchar(50) DEFAULT NULL, `Date` timestamp NULL DEFAULT NULL,PRIMARY KEY (`ID`)) ENGINE=InnoDB DEFAULT CHARSET=latin1;");
        statement.close();

    }

    /**
     * Unlike getAllReports, hidden rows are included, in the row order of the copied result.
     */
    public static ArrayList<Report> getReportsByReporter(String nick) throws SQLException {

        ResultSet rs;
        rs = queryWithValue("SELECT * FROM reports WHERE `Nick_reporter`=?;", nick);
        ArrayList<Report> list = new ArrayList<Report>();
        while(rs.next()) {
            int id = rs.getInt("ID");
            Report r = new Report(id);
            list.add(r);

        }

        return list;

    }

    /**
     * Hidden rows are included; each row's UUID text is still parsed, so a NULL or malformed UUID
     * throws and no list comes back.
     */
    public static ArrayList<Report> getReportsByVictim(String nick) throws SQLException {

        ResultSet rs;
        rs = queryWithValue("SELECT * FROM reports WHERE `Nick_victim`=?;", nick);
        ArrayList<Report> list = new ArrayList<Report>();
        while(rs.next()) {
            int id = rs.getInt("ID");
            UUID reporter_uuid = UUID.fromString(rs.getString("UUID_reporter"));
            UUID victim_uuid = UUID.fromString(rs.getString("UUID_victim"));
            String reporter_nick = rs.getString("Nick_reporter");
            String victim_nick = rs.getString("Nick_victim");
            String server = rs.getString("Location");
            String comment = rs.getString("Comment");
            boolean answered = Boolean.parseBoolean(rs.getString("Answered"));
            boolean hidden = Boolean.parseBoolean(rs.getString("Hidden"));
            Timestamp date = rs.getTimestamp("Date");

            Report r = new Report(id);

            list.add(r);

        }

        return list;

    }

    /**
     * True when at least one row, hidden or not, names this nick as victim.
     */
    public static boolean hasReportsAgainst(String nick) throws SQLException {

        ResultSet rs1;
        rs1 = queryWithValue("SELECT * FROM reports WHERE `Nick_victim`=?;", nick);
        if(!rs1.next()) {
            return false;
        }
        return true;

    }

    /**
     * True when at least one row, hidden or not, names this nick as reporter.
     */
    public static boolean hasReportsBy(String nick) throws SQLException {

        ResultSet rs1;
        rs1 = queryWithValue("SELECT * FROM reports WHERE `Nick_reporter`=?;", nick);
        if(!rs1.next()) {
            return false;
        }
        return true;

    }

    public static boolean isHidden(int id) throws SQLException {

        Statement s1;
        s1 = UltimateReporterPlugin.connection.createStatement();
        ResultSet rs1;
        rs1 = s1.executeQuery("SELECT * FROM `reports` WHERE `ID` = '" + id + "';");
        if(!rs1.next()) {
            s1.close();
            // An ID with no row counts as not hidden.
            return false;
        }

        // Boolean.parseBoolean ignores letter case and gives false for NULL or any other text, so
        // only the word true, in any case, marks a row hidden.
        boolean hidden = Boolean.parseBoolean(rs1.getString("Hidden"));
        s1.close();

        return hidden;

    }

    // Runs a query with bound text parameters and returns its rows as a disconnected copy
    private static ResultSet queryWithValue(String sql, String... values) throws SQLException {
        // The SQL must contain one ? placeholder for each value, bound in order. The statement and
        // its result set are closed here, once the rows are copied.
        try (PreparedStatement statement = UltimateReporterPlugin.connection.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, so values[0] fills the first ?; with three
            // values, indexes 1, 2 and 3 are set.
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            // The rows are copied into memory so the result stays readable after the try block
            // closes the statement and its live result set; the copy holds the whole result,
            // however many rows match.
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(statement.executeQuery());
            return rows;
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the compiler demands no declaration,
        // and the erased cast never fails at run time. The RuntimeException return type only lets
        // callers write throw sneakyThrow(ex), so the compiler sees that branch end.
        throw (T) thrown;
    }

}
