/*
 * Runs after a report with a one-word reason and removes the reporter's UUID from the shared
 * reportTimeouts list, so they may report again.
 */
package me.elveTix.UltimateReporter.command;

import java.util.UUID;

import me.elveTix.UltimateReporter.UltimateReporterPlugin;

final class TimeoutExpiryTask implements Runnable {
	private ReportCommand command;
	private final UUID playerId;

	TimeoutExpiryTask(ReportCommand cmd, UUID playerId) {
		super();
		this.playerId = playerId;
	}

	@Override
	public final void run() {
		if (UltimateReporterPlugin.reportTimeouts.contains(this.playerId)) {
			UltimateReporterPlugin.reportTimeouts.remove(this.playerId);
		}
	}
}
