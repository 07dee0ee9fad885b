package me.elveTix.UltimateReporter.command;

import me.elveTix.UltimateReporter.UltimateReporterPlugin;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Ends an admin's delete-confirmation window. Does nothing if the delete was already confirmed or
 * dropped, or if a newer delete of another report took its place.
 */
final class CooldownExpiryTask implements Runnable {
	private ReportCommand command;
	private final ProxiedPlayer player;
	private final int id;

	CooldownExpiryTask(ReportCommand cmd, ProxiedPlayer player, int id) {
		super();
		this.player = player;
		this.id = id;
	}

	@Override
	public final void run() {
		if (UltimateReporterPlugin.pendingDeletes.containsKey(this.player.getUniqueId())) {
			UltimateReporterPlugin.pendingDeletes.remove(this.player.getUniqueId(), this.id);
		}
	}
}
