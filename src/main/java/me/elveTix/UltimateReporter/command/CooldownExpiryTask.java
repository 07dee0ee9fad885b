package me.elveTix.UltimateReporter.command;

import me.elveTix.UltimateReporter.UltimateReporterPlugin;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Ends an admin's delete-confirmation window. Does nothing if the delete was already confirmed or
 * dropped.
 */
final class CooldownExpiryTask implements Runnable {
	private ReportCommand command;
	private final ProxiedPlayer player;

	CooldownExpiryTask(ReportCommand cmd, ProxiedPlayer player) {
		super();
		this.player = player;
	}

	@Override
	public final void run() {
		if (UltimateReporterPlugin.pendingDeletes.containsKey(this.player.getUniqueId())) {
			UltimateReporterPlugin.pendingDeletes.remove(this.player.getUniqueId());
		}
	}
}
