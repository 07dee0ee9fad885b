/*
 * Handles /report. A per-name 15-second cooldown guards every call. Players report an online
 * player with a reason: the row is stored through ReportQueries.insertReport, and the reporter's
 * UUID goes into reportTimeouts until a scheduled task removes it after getReportCooldown()
 * minutes. Admins can list, open, look up and delete reports. Deleting takes two steps: "delete
 * <id>" stores the ID in pendingDeletes and schedules CooldownExpiryTask, and a following
 * single-word command hides that report.
 */
package me.elveTix.UltimateReporter.command;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import me.elveTix.UltimateReporter.UltimateReporterPlugin;
import me.elveTix.UltimateReporter.database.ReportQueries;
import me.elveTix.UltimateReporter.report.ConfigSettings;
import me.elveTix.UltimateReporter.report.Report;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class ReportCommand extends net.md_5.bungee.api.plugin.Command{

	public ReportCommand() {
		super("report", "", new String[0]);
	}

	/**
	 * Keyed by player name, holding the time in milliseconds of the last accepted invocation.
	 * Senders with cooldown bypass never get an entry put.
	 */
	private HashMap<String, Long> cooldowns = new HashMap<String, Long>();

	public final void execute(final CommandSender sender, final String[] args) {
		if (!(sender instanceof ProxiedPlayer)) {
			return;
		}
		if (this.cooldowns.containsKey(sender.getName())) {
			// Whole seconds are compared, so the wait can be just under 15 s. Stored 100999 ms
			// gives 100, and at 115000 ms it is 100+15-115 = 0, so the call passes after 14.001 s.
			long secondsLeft = this.cooldowns.get(sender.getName()) / 1000L + 15 - System.currentTimeMillis() / 1000L;
			if (secondsLeft > 0L) {
				sender.sendMessage(new TextComponent(Report.getMessage("report.cooldown.message")
						.replace("%player%", sender.getName())));
				return;
			}
			// This removal is followed by the put below whenever bypass is missing, so the entry
			// is refreshed either way.
			if(!sender.hasPermission("ultimatereporter.cooldown.bypass") && sender.hasPermission("ultimatereporter.admin.use")){
				this.cooldowns.remove(sender.getName());
			}
		}
		// The timestamp is taken before the arguments are checked, so help, list and invalid input
		// all start a new 15-second cooldown.
		if (!sender.hasPermission("ultimatereporter.cooldown.bypass")) {
			this.cooldowns.put(sender.getName(), System.currentTimeMillis());
		}

		ProxiedPlayer player = (ProxiedPlayer)sender;

		boolean admin = false;
		if (player.hasPermission("ultimatereporter.admin.use")) {
			admin = true;
		}

		// With no arguments, admins get the help lines and everyone else gets the usage message.
		if (args.length == 0) {
			if (admin) {
				player.sendMessage(new TextComponent(Report.getMessage("report.admin.name")));
				player.sendMessage(new TextComponent(Report.getMessage("report.info")));
				player.sendMessage(new TextComponent(Report.getMessage("report.info.list")));
				player.sendMessage(new TextComponent(Report.getMessage("report.info.open")));
				player.sendMessage(new TextComponent(Report.getMessage("report.info.delete")));
				player.sendMessage(new TextComponent(Report.getMessage("report.info.lookup")));
			} else {
				player.sendMessage(new TextComponent(Report.getMessage("report.invalid.report")));
			}
			return;
		}
		if (args.length == 1) {
			if (admin) {
				if (args[0].equalsIgnoreCase("list")) {
					player.sendMessage(new TextComponent(Report.getMessage("report.admin.name")));
					player.sendMessage(new TextComponent(Report.getMessage("report.list")));
					try {
						// Each row prints as "id - reporter - victim - server" in gold. A
						// SQLException only prints a stack trace after the header lines were
						// already sent.
						ArrayList<Report> reports = ReportQueries.getAllReports();
						for(Report x:reports){
							int id = x.getId();
							String authorname = x.getReporterName();
							String victimname = x.getVictimName();

							String line = ChatColor.GOLD+""+id+ChatColor.GRAY+" - "+ChatColor.GOLD+authorname+ChatColor.GRAY+" - "+ChatColor.GOLD+victimname+ChatColor.GRAY+" - "+ChatColor.GOLD+x.getServer();
							player.sendMessage(new TextComponent(line));
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else if (args[0].equalsIgnoreCase("open")) {
					player.sendMessage(new TextComponent(Report.getMessage("report.invalid.open")));
				} else if (args[0].equalsIgnoreCase("delete")) {
					player.sendMessage(new TextComponent(Report.getMessage("report.invalid.delete")));
				} else {
					// Any single word other than list, open or delete lands here, lookup included,
					// and confirms the pending delete if one exists.
					if (!UltimateReporterPlugin.pendingDeletes.containsKey(player.getUniqueId())) {
						player.sendMessage(new TextComponent(Report.getMessage("report.delete.noconfirm")));
						return;
					}
					int id = UltimateReporterPlugin.pendingDeletes.get(player.getUniqueId());
					try (Statement statement = UltimateReporterPlugin.connection.createStatement()) {
						// If constructing the Report or running the update throws SQLException,
						// the catch tells the admin the ID does not exist and drops the pending
						// entry.
						new Report(id);
						player.sendMessage(new TextComponent(Report.getMessage("report.admin.name")));

						// The row is kept and only marked hidden. Lookup later shows hidden
						// reports in red.
						statement.executeUpdate("UPDATE `reports` SET `hidden`='true' WHERE `ID`='"+id+"';");

						player.sendMessage(new TextComponent(Report.getMessage("report.delete.deleted")
								.replace("%id%", id+"")));
						// Once the entry is removed, the CooldownExpiryTask still scheduled for it
						// finds nothing to remove.
						UltimateReporterPlugin.pendingDeletes.remove(player.getUniqueId());
					} catch (SQLException e) {
						player.sendMessage(new TextComponent(Report.getMessage("report.exists")
								.replace("%id%", id+"")));
						UltimateReporterPlugin.pendingDeletes.remove(player.getUniqueId());
					}
				}
			} else {
				player.sendMessage(new TextComponent(Report.getMessage("report.invalid.report")));
			}
			return;
		}
		if (args.length == 2) {
			if (admin) {
				if (args[0].equalsIgnoreCase("list")) {
					player.sendMessage(new TextComponent(Report.getMessage("report.invalid.list")));
				} else if (args[0].equalsIgnoreCase("lookup")) {
					// Two existence queries decide which full fetches run. If the nick matches
					// neither column, the admin gets the report.player message instead.
					try {
						boolean reporter = false;
						boolean victim = false;

						String nick = args[1];

						PreparedStatement statement = UltimateReporterPlugin.connection.prepareStatement("SELECT * FROM reports WHERE `Nick_reporter`=?");
						statement.setString(1, nick);
						ResultSet rs = statement.executeQuery();
						if (rs.next()) {
							reporter = true;
						}
						statement.close();

						statement = UltimateReporterPlugin.connection.prepareStatement("SELECT * FROM reports WHERE `Nick_victim`=?");
						statement.setString(1, nick);
						rs = statement.executeQuery();
						if (rs.next()) {
							victim = true;
						}
						statement.close();

						if ((reporter) || (victim)) {
							ArrayList<Report> reports = new ArrayList<Report>();
							// The ids list removes duplicates: a report in which the same nick is
							// both reporter and victim comes back from both fetches but is shown
							// once.
							ArrayList<Integer> ids = new ArrayList<Integer>();

							if (reporter) {
								ArrayList<Report> matches = ReportQueries.getReportsByReporter(args[1]);
								for (Report x: matches) {					
									if(!ids.contains(x.getId())){
										ids.add(x.getId());
										reports.add(x);
									}
								}
							}

							if (victim) {
								ArrayList<Report> matches = ReportQueries.getReportsByVictim(args[1]);
								for (Report x: matches) {					
									if(!ids.contains(x.getId())){
										ids.add(x.getId());
										reports.add(x);
									}
								}
							}
							player.sendMessage(new TextComponent(Report.getMessage("report.admin.name")));
							player.sendMessage(new TextComponent(Report.getMessage("report.list")));

							for (Report x: reports) {
								int id = x.getId();
								String authorname = x.getReporterName();
								String victimname = x.getVictimName();

								String line = ChatColor.GOLD+""+id+ChatColor.GRAY+" - "+ChatColor.GOLD+authorname+ChatColor.GRAY+" - "+ChatColor.GOLD+victimname+ChatColor.GRAY+" - "+ChatColor.GOLD+x.getServer();

								// Hidden (deleted) reports stay visible in lookup, drawn in red
								// instead of gold.
								if(x.isHidden()){
									line = ChatColor.RED+""+id+ChatColor.GRAY+" - "+ChatColor.RED+authorname+ChatColor.GRAY+" - "+ChatColor.RED+victimname+ChatColor.GRAY+" - "+ChatColor.RED+x.getServer();
								}
								player.sendMessage(new TextComponent(line));
							}
						} else {
							player.sendMessage(new TextComponent(Report.getMessage("report.player")
									.replace("%player%", args[1])));
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else if (args[0].equalsIgnoreCase("open")) {
					String number = args[1];
					boolean isNum = true;
					try {
						// A non-numeric value and an out-of-range value such as "99999999999" both
						// throw NumberFormatException, and both get the usage message.
						Integer.parseInt(number);
					} catch (NumberFormatException e) {
						isNum = false;
					}
					if (!isNum) {
						player.sendMessage(new TextComponent(Report.getMessage("report.invalid.open")));
					} else {
						int id = Integer.parseInt(args[1]);
						try {
							Report r = new Report(id);
							if (!r.exists()) {
								player.sendMessage(new TextComponent(Report.getMessage("report.exists")
										.replace("%id%", id+"")));
								return;
							}
							player.sendMessage(new TextComponent(Report.getMessage("report.admin.name")));
							player.sendMessage(new TextComponent(Report.getMessage("report.show.id")
									.replace("%id%", id+"")));
							player.sendMessage(new TextComponent(Report.getMessage("report.show.reporter")
									.replace("%reporter%", r.getReporterName())));
							player.sendMessage(new TextComponent(Report.getMessage("report.show.victim")
									.replace("%victim%", r.getVictimName())));
							player.sendMessage(new TextComponent(Report.getMessage("report.show.server")
									.replace("%server%", r.getServer())));
							player.sendMessage(new TextComponent(Report.getMessage("report.show.date")
									.replace("%date%", r.getDate()+"")));						
							// The comment is sent as stored, without a message template.
							player.sendMessage(new TextComponent(r.getComment()));

							player.sendMessage(new TextComponent(" "));
							player.sendMessage(new TextComponent(Report.getMessage("report.show.delete")
									.replace("%id%", id+"")));
						} catch (SQLException e) {
							player.sendMessage(new TextComponent(Report.getMessage("report.exists")
									.replace("%id%", id+"")));
						}
					}
				} else {
					if (args[0].equalsIgnoreCase("delete")) {
						String number = args[1];
						boolean isNum = true;
						try {
							Integer.parseInt(number);
						} catch (NumberFormatException e) {
							isNum = false;
						}
						if (!isNum) {
							player.sendMessage(new TextComponent(Report.getMessage("report.invalid.delete")));
						} else {
							int id = Integer.parseInt(args[1]);
							// Only one delete can wait per admin. A second "delete <id>" before
							// confirmation or expiry is refused, even for a different ID.
							if (UltimateReporterPlugin.pendingDeletes.containsKey(player.getUniqueId())) {
								player.sendMessage(new TextComponent(Report.getMessage("report.alreadyprepared")));
								return;
							}
							try {
								Report r = new Report(id);
								if (!r.exists()) {
									player.sendMessage(new TextComponent(Report.getMessage("report.exists")
											.replace("%id%", id+"")));
									return;
								}
								player.sendMessage(new TextComponent(Report.getMessage("report.admin.name")));
								player.sendMessage(new TextComponent(Report.getMessage("report.delete.are.you.sure")
										.replace("%id%", id+"")));
								// The entry lives getDeleteCooldown() seconds, after which
								// CooldownExpiryTask removes it if it is still this delete.
								UltimateReporterPlugin.pendingDeletes.put(player.getUniqueId(), id);
								ProxyServer.getInstance().getScheduler().schedule(UltimateReporterPlugin.getPlugin(), 
										new CooldownExpiryTask(this, player, id), ConfigSettings.getDeleteCooldown(), TimeUnit.SECONDS);
							} catch (SQLException e) {
								player.sendMessage(new TextComponent(Report.getMessage("report.exists")
										.replace("%id%", id+"")));
							}
						}
					} else {
						// A two-word admin command that is not a subcommand is not filed as a
						// report. Admins must give a reason of at least two words, which reaches
						// the branch for three or more arguments.
						player.sendMessage(new TextComponent(Report.getMessage("report.longerreason")));
					}
				}
			} else {
				// The online check compares names exactly, case included, and keeps looping after
				// a match.
				boolean online = false;
				for (ProxiedPlayer x: ProxyServer.getInstance().getPlayers()) { 
					if(x.getName().equals(args[0])){
						online = true;
					}
				}
				if(!online){
					player.sendMessage(new TextComponent(Report.getMessage("report.notonline")
							.replace("%player%", args[0])));
					return;
				}else{
					ProxiedPlayer victim = ProxyServer.getInstance().getPlayer(args[0]);

					StringBuilder reason = new StringBuilder();
					// With exactly two arguments the reason is just args[1].
					for (int i = 1; i < args.length; i++) {
						if (i > 1) {
							reason.append(" ");
						}
						reason.append(args[i]);
					}
					try {
						// Clears any leftover timeout for bypass holders, so the check below
						// cannot block them in this path.
						if (player.hasPermission("ultimatereporter.admin.use") || player.hasPermission("ultimatereporter.cooldown.bypass")) {
							UltimateReporterPlugin.reportTimeouts.remove(player.getUniqueId());
						}
						if (UltimateReporterPlugin.reportTimeouts.contains(player.getUniqueId())) {
							player.sendMessage(new TextComponent(Report.getMessage("report.timeout")));
							return;
						}
						// If the insert throws, nothing is announced and no timeout is added, so
						// the player can retry at once.
						ReportQueries.insertReport(player, victim, reason.toString());

						player.sendMessage(new TextComponent(Report.getMessage("report.created")
								.replace("%player%", victim.getName())));

						String notification = Report.getMessage("report.notification.staff")
								.replace("%target%", victim.getName()).replace("%player%", player.getName()).replace("%reason%", reason.toString());
						notification = notification.replace("%server%", ProxyServer.getInstance().getPlayer(victim.toString()).getServer().getInfo().getName());
						// Every online player with ultimatereporter.admin.notify gets the
						// filled-in notification.
						for (ProxiedPlayer staff : ProxyServer.getInstance().getPlayers()) {
							if (staff.hasPermission("ultimatereporter.admin.notify")) {
								staff.sendMessage(new TextComponent(notification));
								if (staff.hasPermission("ultimatereporter.admin.use")) {
									admin = true;
								}
							}
						}
						UltimateReporterPlugin.reportTimeouts.add(player.getUniqueId());
						// Paired with the add above: TimeoutExpiryTask removes the UUID after
						// getReportCooldown() minutes.
						ProxyServer.getInstance().getScheduler().schedule(UltimateReporterPlugin.getPlugin(), new TimeoutExpiryTask(this, player.getUniqueId()), ConfigSettings.getReportCooldown(), TimeUnit.MINUTES);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			return;
		}
		else{
			// Three or more arguments: anyone, admins included, files a report with a multi-word
			// reason. Unlike the two-argument path, no permission clears the timeout here and
			// staff are not notified.
			boolean online = false;
			for (ProxiedPlayer x: ProxyServer.getInstance().getPlayers()) { 
				if(x.getName().equals(args[0])){
					online = true;
				}
			}
			if(!online){
				player.sendMessage(new TextComponent(Report.getMessage("report.notonline")
						.replace("%player%", args[0])));
				return;
			}else{
				ProxiedPlayer victim = ProxyServer.getInstance().getPlayer(args[0]);

				StringBuilder reason = new StringBuilder();
				for (int i = 1; i < args.length; i++) {
					if (i > 1) {
						reason.append(" ");
					}
					reason.append(args[i]);
				}
				try {
					if (UltimateReporterPlugin.reportTimeouts.contains(player.getUniqueId())) {
						player.sendMessage(new TextComponent(Report.getMessage("report.timeout")));
						return;
					}
					ReportQueries.insertReport(player, victim, reason.toString());

					player.sendMessage(new TextComponent(Report.getMessage("report.created")
							.replace("%player%", victim.getName())));
					UltimateReporterPlugin.reportTimeouts.add(player.getUniqueId());
					// PendingTimeoutExpiryTask ends this timeout the same way TimeoutExpiryTask
					// does for one-word reasons.
					ProxyServer.getInstance().getScheduler().schedule(UltimateReporterPlugin.getPlugin(), new PendingTimeoutExpiryTask(this, player.getUniqueId()), ConfigSettings.getReportCooldown(), TimeUnit.MINUTES);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}	
		}
	}
}
