/*
 * Runs after a report with a multi-word reason and removes the reporter's UUID from the shared
 * reportTimeouts list, so they may report again.
 */
package me.elveTix.UltimateReporter.command;

import java.util.UUID;

import me.elveTix.UltimateReporter.UltimateReporterPlugin;

final class PendingTimeoutExpiryTask implements Runnable {
	private ReportCommand command;
	private final UUID playerId;

	PendingTimeoutExpiryTask(ReportCommand cmd, UUID playerId) {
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
