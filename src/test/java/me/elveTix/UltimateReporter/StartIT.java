/*
 * Checks what happens at plug-in start-up in StandInProxy. With no config.yml, the plug-in writes
 * defaults, disables itself and never registers /report. With a config that enables it, the
 * plug-in connects to MariaDB, stores one full report row, and closes the connection when
 * StandInProxy runs onDisable at the end of input.
 */
package me.elveTix.UltimateReporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StartIT {

	@Test
	void firstStartWritesDefaultsAndStaysDisabled() throws Exception {
		// Passing null config means no config.yml is written, so the plug-in must create one
		// itself.
		StandInRun proxy = new StandInRun("first-start", null);
		String out = proxy.run("join Alice lobby", "Alice /report");
		String config = new String(Files.readAllBytes(proxy.file("config.yml")), StandardCharsets.UTF_8);
		// The password is quoted in YAML because a bare 1234 would be read as a number.
		for (String line : new String[] { "host: localhost", "port: 3306", "username: root", "password: '1234'",
				"database: ultimatereporter", "report_cooldown: 15", "delete_cooldown: 30", "enabled: false" }) {
			assertTrue(config.contains(line + "\n"), line + " in\n" + config);
		}
		assertTrue(out.contains("Disabling Reporter"), out);
		assertTrue(out.contains("[Alice] Unknown command: /report"), out);
		// Since the plug-in never connected, it must not report closing a connection.
		assertFalse(out.contains("Connection closed!"), out);
	}

	@Test
	void enabledStartKeepsConfigAndStoresReport() throws Exception {
		// The table is dropped so the single row read below is this test's report.
		StandInRun.dropReports();
		String config = StandInRun.DB_CONFIG + "delete_cooldown: 30\nenabled: true\n";
		StandInRun proxy = new StandInRun("enabled-start", config);
		String out = proxy.run("join Alice lobby", "join Bob survival", "Alice /report Bob cheating");
		assertTrue(out.contains("Connected!"), out);
		assertTrue(out.contains("[Alice] Successfully made a report for Bob!"), out);
		assertTrue(out.contains("Connection closed!"), out);
		String written = new String(Files.readAllBytes(proxy.file("config.yml")), StandardCharsets.UTF_8);
		// The given values must survive start-up and not be overwritten by the defaults.
		assertTrue(written.contains("enabled: true") && written.contains("password: reporter"), written);
		try (Connection connection = StandInRun.database();
				ResultSet row = connection.createStatement().executeQuery("SELECT * FROM reports")) {
			assertTrue(row.next());
			assertEquals("Alice", row.getString("Nick_reporter"));
			assertEquals("Bob", row.getString("Nick_victim"));
			assertEquals(offline("Alice"), row.getString("UUID_reporter"));
			assertEquals(offline("Bob"), row.getString("UUID_victim"));
			assertEquals("lobby", row.getString("Location"));
			assertEquals("cheating", row.getString("Comment"));
			assertTrue(row.getTimestamp("Date") != null);
			assertFalse(row.next());
		}
	}

	/** The stand-in's UUID for a name. */
	static String offline(String name) {
		// Uses the same name-based derivation that StandInProxy.sender uses, so the stored UUIDs
		// can be predicted.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
