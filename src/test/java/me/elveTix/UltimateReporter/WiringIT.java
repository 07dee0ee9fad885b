/*
 * Checks the parts of the plug-in that reach beyond the command itself, using StandInProxy. These
 * are tab completion through TabCompleteEvent, the short anti-spam window with its bypass
 * permission, and the staff message sent to players with the notify permission. Each test drops
 * the reports table first and runs in a fresh folder.
 */
package me.elveTix.UltimateReporter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tab completion, the anti-spam window and the staff notification. */
class WiringIT {

	static final String CONFIG = StandInRun.DB_CONFIG + "delete_cooldown: 30\nenabled: true\n";

	@BeforeEach
	void noReports() throws Exception {
		StandInRun.dropReports();
	}

	@Test
	void tabSuggestsOnlineNamesInAnyCase() throws Exception {
		// Bob is the only online name starting with "B", so both "B" and "b" must give exactly
		// [Bob]; "x" matches no one.
		String out = new StandInRun("tab", CONFIG).run("join Bob survival", "join Carol lobby", "tab Carol /report B",
				"tab Carol /report b", "tab Carol /report x");
		assertTrue(out.contains("[Carol] suggestions: [Bob]\n[Carol] suggestions: [Bob]\n[Carol] suggestions: []"), out);
	}

	@Test
	void antiSpamWindowStopsASecondCommandUnlessBypassed() throws Exception {
		// Alice's second command comes straight after her first and meets the anti-spam window.
		// Dave's bypass lets both of his reports through. The 16-second sleep assumes the window
		// is shorter than that.
		String out = new StandInRun("anti-spam", CONFIG).run("join Alice lobby", "join Bob survival",
				"join Dave lobby ultimatereporter.cooldown.bypass", "Alice /report Bob cheating", "Alice /report Bob again",
				"Dave /report Bob cheating", "Dave /report Bob again", "sleep 16", "Alice /report Bob again");
		assertTrue(out.contains("[Alice] Please do not spam this Command!"), out);
		assertTrue(out.contains("[Dave] Successfully made a report for Bob!\n[Dave] Successfully made a report for Bob!"), out);
		assertFalse(out.contains("[Dave] Please do not spam"), out);
		// Past the window, a player without the bypass meets the report timeout.
		assertTrue(out.contains("[Alice] You can only make 1 report in 15 minutes!"), out);
	}

	@Test
	void staffWithNotifyGetTheFilledInNotification() throws Exception {
		StandInRun proxy = new StandInRun("notify", CONFIG);
		// A custom notification that uses all four placeholders, so each substitution is checked.
		Files.write(proxy.file("messages.yml"),
				"report.notification.staff;&c%target% on %server% reported by %player%: %reason%\n".getBytes(StandardCharsets.UTF_8));
		String out = proxy.run("join Alice lobby", "join Bob survival",
				"join Erin lobby ultimatereporter.admin.notify ultimatereporter.admin.use", "join Dave lobby",
				"join Carol lobby ultimatereporter.admin.notify", "Alice /report Bob cheating");
		for (String name : new String[] { "Erin", "Carol" }) {
			assertTrue(out.contains("[" + name + "] Bob on survival reported by Alice: cheating"), out);
		}
		assertFalse(out.contains("[Dave] Bob on") || out.contains("[Bob] Bob on") || out.contains("[Alice] Bob on"), out);
		// The default text, written on the first start, keeps its reason and server.
		out = new StandInRun("notify-default", CONFIG).run("join Alice lobby", "join Bob survival",
				"join Carol lobby ultimatereporter.admin.notify", "Alice /report Bob cheating");
		assertTrue(out.contains("[Carol] UltimateReporter > Bob has been reported by Alice UltimateReporter > Reason: cheating"
				+ " | Server: survival (Click!)\n"), out);
	}
}
