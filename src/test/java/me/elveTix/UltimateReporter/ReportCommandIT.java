/*
 * Runs the /report command end to end by starting StandInProxy with the built plug-in jar, typing
 * player lines into it, and then checking both the printed chat and the reports table in MariaDB.
 * Each test drops the table first, so report ids always start at 1. Most tests go through seeded()
 * and run(), which join the same three players and file the same two reports before the test's own
 * lines. Some tests keep the StandInRun object so they can reach its messages.yml file or its raw
 * output with colour codes.
 */
package me.elveTix.UltimateReporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each job of /report through the stand-in proxy and the built jar, then the rules it rests on. */
class ReportCommandIT {

	/**
	 * A delete_cooldown of 1 is short enough that the "sleep 3" in deleteHidesTheReportOnConfirm
	 * outlasts a pending delete. report_cooldown 15 comes from DB_CONFIG and matches the "1 report
	 * in 15 minutes" text.
	 */
	static final String CONFIG = StandInRun.DB_CONFIG + "delete_cooldown: 1\nenabled: true\n";
	static final String BYPASS = " ultimatereporter.cooldown.bypass";
	/**
	 * Carol gets the admin permission and the bypass; as an admin she sees help instead of usage
	 * and can use list, open, delete, confirm and lookup.
	 */
	static final String ADMIN = "join Carol lobby ultimatereporter.admin.use" + BYPASS;

	@BeforeEach
	void noReports() throws Exception {
		StandInRun.dropReports();
	}

	/** Alice, Bob and the admin Carol join; report 1 is Alice's on Bob, report 2 Bob's on Alice. */
	static String[] seeded(String... lines) {
		// Every seeded player has the bypass, so back-to-back commands are not stopped by the
		// anti-spam window that WiringIT shows for players without it.
		List<String> all = new ArrayList<>(Arrays.asList("join Alice lobby" + BYPASS, "join Bob survival" + BYPASS, ADMIN,
				"Alice /report Bob cheating", "Bob /report Alice flying around"));
		all.addAll(Arrays.asList(lines));
		return all.toArray(new String[0]);
	}

	static String run(String name, String... lines) throws Exception {
		return new StandInRun(name, CONFIG).run(seeded(lines));
	}

	static List<String> rows(String column) throws Exception {
		List<String> values = new ArrayList<>();
		// Reads the database directly rather than the chat, ordered by ID, so index 0 is report 1.
		try (Connection connection = StandInRun.database();
				ResultSet rows = connection.createStatement().executeQuery("SELECT * FROM reports ORDER BY ID")) {
			while (rows.next()) {
				values.add(rows.getString(column));
			}
		}
		return values;
	}

	@Test
	void helpForAdminsUsageForOthersAndNothingForTheConsole() throws Exception {
		// This test is not seeded, so with no report ever filed the table should stay empty.
		String out = new StandInRun("help", CONFIG).run("join Alice lobby" + BYPASS, ADMIN, "Carol /report",
				"Alice /report", "Alice /report Carol", "Carol /report Alice cheating", "console /report Alice cheating");
		assertTrue(out.contains("[Carol] ----------> Report System Admin <----------\n[Carol] /report <player> <reason>\n"
				+ "[Carol] /report list\n[Carol] /report open <id>\n[Carol] /report delete <id>\n[Carol] /report lookup <name>\n"), out);
		String usage = "] Invalid usage! Correct usage: /report <player> <reason>\n";
		// Both "/report" and "/report Carol" give Alice the usage line, and the two must be
		// printed back to back.
		assertTrue(out.contains("[Alice" + usage + "[Alice" + usage), out);
		assertTrue(out.contains("[Carol] You need a longer reason!"), out);
		assertFalse(out.contains("[CONSOLE]"), out);
		assertEquals(Arrays.asList(), rows("ID"));
	}

	@Test
	void filingStoresOneAndSeveralWordsOnceACooldown() throws Exception {
		// "bob" fails because the name match is case-sensitive here. Alice's second, one-word
		// report still succeeds, but Bob's second, three-word report is stopped by the 15-minute
		// timeout.
		String out = run("filing", "Alice /report bob cheating", "Alice /report Bob again", "Bob /report Alice one more time");
		assertTrue(out.contains("[Alice] Successfully made a report for Bob!"), out);
		assertTrue(out.contains("[Alice] Player bob is not online!"), out);
		// The bypass lifts the timeout of a one-word report, not of a longer one.
		assertFalse(out.contains("[Alice] You can only make 1 report"), out);
		assertTrue(out.contains("[Bob] You can only make 1 report in 15 minutes!"), out);
		// The seeded comments come first, then "again" as report 3.
		assertEquals(Arrays.asList("cheating", "flying around", "again"), rows("Comment"));
	}

	@Test
	void listShowsReportsThatAreNotHidden() throws Exception {
		// "list x" has an extra argument and gets the usage line. The second list runs before any
		// delete and the third after report 1 is confirmed deleted.
		String out = run("list", "Carol /report list x", "Carol /report list", "Carol /report delete 1", "Carol /report confirm",
				"Carol /report list");
		assertTrue(out.contains("[Carol] Invalid usage! Correct usage: /report list"), out);
		assertTrue(out.contains("[Carol] ID - Reporter - Victim - Server\n[Carol] 1 - Alice - Bob - lobby\n"
				+ "[Carol] 2 - Bob - Alice - survival\n"), out);
		// Takes only the text after the last header, so the check sees just the listing printed
		// after the delete.
		String last = out.substring(out.lastIndexOf("ID - Reporter - Victim - Server"));
		assertTrue(last.contains("[Carol] 2 - Bob - Alice - survival") && !last.contains("1 - Alice"), last);
	}

	@Test
	void openShowsOneReport() throws Exception {
		String out = run("open", "Carol /report open 2", "Carol /report open x", "Carol /report open 99");
		assertTrue(out.contains("[Carol] ID: 2\n[Carol] Reporter: Bob\n[Carol] Victim: Alice\n[Carol] Server: survival\n"
				+ "[Carol] Date: 20"), out);
		assertTrue(out.contains("\n[Carol] flying around\n[Carol]  \n[Carol] Type /report delete 2 to delete this report!"), out);
		assertTrue(out.contains("[Carol] Invalid usage! Correct usage: /report open <id>"), out);
		assertTrue(out.contains("[Carol] Report 99 doesn't exists anymore!"), out);
	}

	@Test
	void deleteHidesTheReportOnConfirm() throws Exception {
		// Step by step: confirm with nothing pending is refused; "x" and 99 are rejected; delete 1
		// is prepared; delete 2 is refused because one is already pending; confirm hides 1; delete
		// 2 is prepared, the wait lets it lapse, and the final confirm is refused again.
		String out = run("delete", "Carol /report confirm", "Carol /report delete x", "Carol /report delete 99",
				"Carol /report delete 1", "Carol /report delete 2", "Carol /report confirm", "Carol /report delete 2", "sleep 3",
				"Carol /report confirm");
		assertTrue(out.contains("[Carol] If you're sure you want to delete the report with id 1, then type /report confirm."), out);
		assertTrue(out.contains("[Carol] You have already prepared a report for deleting"), out);
		assertTrue(out.contains("[Carol] Report with id 1 deleted!"), out);
		assertTrue(out.contains("[Carol] Invalid usage! Correct usage: /report delete <id>"), out);
		assertTrue(out.contains("[Carol] Report 99 doesn't exists anymore!"), out);
		// Once before any delete, and once after the pending delete of report 2 lapsed.
		assertEquals(3, out.split("Use the delete command first!", -1).length, out);
		// The rows remain after a delete; only report 1 has Hidden set.
		assertEquals(Arrays.asList("true", "false"), rows("Hidden"));
	}

	@Test
	void lookupListsReportsByAndAgainstAName() throws Exception {
		StandInRun proxy = new StandInRun("lookup", CONFIG);
		// Carol's report on herself becomes report 3, with her as both reporter and victim.
		String out = proxy.run(seeded("Carol /report delete 1", "Carol /report confirm", "Carol /report lookup Alice",
				"Carol /report lookup Nobody", "Carol /report Carol reports herself", "Carol /report lookup Carol"));
		// Alice is reporter of 1 and victim of 2, so lookup lists both, including hidden report 1.
		assertTrue(out.contains("[Carol] ID - Reporter - Victim - Server\n[Carol] 1 - Alice - Bob - lobby\n"
				+ "[Carol] 2 - Bob - Alice - survival\n"), out);
		// The hidden report in red, the other in gold.
		assertTrue(proxy.raw.contains("\u00a7c1\u00a77 - \u00a7cAlice\u00a77 - \u00a7cBob\u00a77 - \u00a7clobby"), proxy.raw);
		assertTrue(proxy.raw.contains("\u00a762\u00a77 - \u00a76Bob\u00a77 - \u00a76Alice\u00a77 - \u00a76survival"), proxy.raw);
		assertTrue(out.contains("[Carol] Player Nobody not found!"), out);
		// A report by and against the same name is listed once.
		assertEquals(2, out.split("3 - Carol - Carol - lobby", -1).length, out);
	}

	@Test
	void messagesFileIsEditableAndUpgradedFromTheOldFormat() throws Exception {
		StandInRun proxy = new StandInRun("messages", CONFIG);
		// Uses the "key;text" line format, includes a blank line, an empty value and a key the
		// plug-in does not define, and leaves out most real keys.
		Files.write(proxy.file("messages.yml"), "report.created;&aReported %player%, thanks\n\nreport.list;\nultimatereporter.list;&9old\n"
				.getBytes(StandardCharsets.UTF_8));
		String out = proxy.run("join Alice lobby", "join Bob survival", "Alice /report Bob cheating");
		// The custom text is used with %player% filled in, and "&a" is gone, so it was turned into
		// a colour code that run() strips.
		assertTrue(out.contains("[Alice] Reported Bob, thanks"), out);
		byte[] upgraded = Files.readAllBytes(proxy.file("messages.yml"));
		// The plug-in keeps every existing line as it was, including the blank line and the
		// foreign key. It appends only the keys that were missing, followed by a Version line.
		assertEquals("report.created;&aReported %player%, thanks\n\nreport.list;\nultimatereporter.list;&9old\n"
				+ "report.player;&cPlayer %player% not found!\nreport.info.lookup;&9/report lookup <name>\nVersion;1.9",
				new String(upgraded, StandardCharsets.UTF_8));
		// A second start with no input must leave the already upgraded file byte for byte the
		// same.
		proxy.run();
		assertTrue(Arrays.equals(upgraded, Files.readAllBytes(proxy.file("messages.yml"))));
	}
}
