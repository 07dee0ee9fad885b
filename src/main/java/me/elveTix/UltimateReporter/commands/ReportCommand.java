/*
 * Handles /report by dispatching on the number of arguments and on the admin permission. Admins
 * get the subcommands list, lookup, open, delete and confirm, where a delete only records a
 * pending id in Main.waiting for 30 seconds and a later confirm performs it. Any player can report
 * an online player with a reason, which stores the report and puts the reporter into Main.time for
 * a 10 minute cooldown. Output is sent as chat lines built from MessageManager templates with
 * placeholders such as %id% replaced.
 */
package me.elveTix.UltimateReporter.commands;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.elveTix.UltimateReporter.Main;
import me.elveTix.UltimateReporter.mysql.Utils;
import me.elveTix.UltimateReporter.util.MessageManager;
import me.elveTix.UltimateReporter.util.Misc;
import me.elveTix.UltimateReporter.util.Report;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReportCommand extends Command {
	
	/**
	 * Registered as /report with an empty permission string and no aliases; admin rights are
	 * checked per call inside execute.
	 */
	public ReportCommand(Main plugin) {
		super("report", "", new String[0]);
		
	}
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		
		// Console and other non-player senders get no reply at all.
		if(!(sender instanceof ProxiedPlayer)) {
			return;
		}
		
		ProxiedPlayer p = (ProxiedPlayer) sender;
		boolean isadmin = false;
		if(p.hasPermission("ultimatereporter.admin.use")) {
			isadmin = true;
		}
		
		// Admins see the help lines, everyone else the invalid-usage message.
		if(args.length == 0) {
			if(isadmin) {
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.admin.name")));
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.info")));
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.info.list")));
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.info.open")));
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.info.delete")));
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.info.lookup")));
			} else {
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.invalid.report")));
			}
			return;
		}
		
		if(args.length == 1) {
			if(isadmin) {
				if(args[0].equalsIgnoreCase("list")) {
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.admin.name")));
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.list")));
					
					try {
						// Each report becomes one line "id - reporter - victim - server" in gold
						// and gray, e.g. "7 - Alex - Steve - lobby"; a database error is only
						// printed, so the admin then sees just the two header lines.
						for(Report report :  Utils.getReports()) {
							
							int id = report.getID();
							String reporter = report.getReporterName();
							String victim = report.getVictimName();
							String chatmessage = ("" + ChatColor.GOLD + id + ChatColor.GRAY + " - " + ChatColor.GOLD + reporter + ChatColor.GRAY + " - " + ChatColor.GOLD + victim + ChatColor.GRAY + " - " + ChatColor.GOLD + report.getLocation());
							p.sendMessage(new TextComponent(chatmessage));
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					return;
				} else if(args[0].equalsIgnoreCase("open")) {
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.invalid.open")));
					return;
				} else if(args[0].equalsIgnoreCase("delete")) {
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.invalid.delete")));
					return;
				} else if(args[0].equalsIgnoreCase("confirm")) {
					// Confirm only works after a delete has stored this admin's pending id and
					// before its 30 second timer expires.
					if(!Main.waiting.containsKey(p.getUniqueId())) {
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.delete.noconfirm")));
						return;
					}
					int id = Main.waiting.get(p.getUniqueId());
					try {
						// An SQLException from loading or deleting is reported with the not-found
						// message, and the pending entry is cleared on both paths, so a failed
						// confirm needs a new delete.
						Report report = new Report(id);
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.admin.name")));
						Utils.deleteReport(id);
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.delete.deleted").replace("%id%", id + "")));
						Main.waiting.remove(p.getUniqueId());
						return;
					} catch (SQLException e) {
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.exists").replace("%id%", id + "")));
						Main.waiting.remove(p.getUniqueId());
						return;
					}
				} else {
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.invalid.report")));
					return;
				}
			} else {
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.invalid.report")));
				return;
			}
		}
		
		
		
		
		
		
		if(args.length == 2) {
			if(isadmin) {
				if(args[0].equalsIgnoreCase("list")) {
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.invalid.list")));
					return;
				} else if(args[0].equalsIgnoreCase("lookup")) {
					// The name is searched both as reporter and as victim; lookup reports the
					// player as unknown only when neither query finds it.
					boolean nameexists_reporter = false;
					boolean nameexists_victim = false;
					try {
						
						if(Utils.nameExistsReporter(args[1])) {
							nameexists_reporter = true;
						}
						if(Utils.nameExistsVictim(args[1])) {
							nameexists_victim = true;
						}
						if(!nameexists_reporter && !nameexists_victim) {
							p.sendMessage(new TextComponent(MessageManager.getMessage("report.player").replace("%player%", args[1])));
							return;
						}
						ArrayList<Report> reports = new ArrayList<Report>();
						ArrayList<Integer> ids = new ArrayList<Integer>();
						if(nameexists_reporter) {
							for(Report report : Utils.getReportsByNameReporter(args[1])) {
								// The ids list keeps a report matched by both queries from showing
								// twice, e.g. a report where the name is both reporter and victim.
								if(ids.contains(report.getID())) {
								} else {
									reports.add(report);
									ids.add(report.getID());
								}
							}
						}
						
						if(nameexists_victim) {
							for(Report report : Utils.getReportsByNameVictim(args[1])) {
								if(ids.contains(report.getID())) {
								} else {
									reports.add(report);
									ids.add(report.getID());
								}
							}
						}
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.admin.name")));
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.list")));
						
						
						for(Report report :  reports) {
							
							int id = report.getID();
							String reporter = report.getReporterName();
							String victim = report.getVictimName();
							
							String chatmessage = ("" + ChatColor.GOLD + id + ChatColor.GRAY + " - " + ChatColor.GOLD + reporter + ChatColor.GRAY + " - " + ChatColor.GOLD + victim + ChatColor.GRAY + " - " + ChatColor.GOLD + report.getLocation());
							// Hidden reports are drawn in red instead of gold but are still
							// listed.
							if(report.isHidden()) {
								chatmessage = ("" + ChatColor.RED + id + ChatColor.GRAY + " - " + ChatColor.RED + reporter + ChatColor.GRAY + " - " + ChatColor.RED + victim + ChatColor.GRAY + " - " + ChatColor.RED + report.getLocation());
							}
							
							p.sendMessage(new TextComponent(chatmessage));
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					return;
					
				}else if(args[0].equalsIgnoreCase("open")) {
					// Non-numeric input gets the usage message; parseInt runs only once
					// Misc.isInteger has accepted the text.
					if(!Misc.isInteger(args[1])) {
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.invalid.open")));
						return;
					}
					
					int id = Integer.parseInt(args[1]);
					
					try {
						Report report = new Report(id);
						
						// A missing report and a database error both produce the same not-found
						// message.
						if(!report.isInDatabase()) {
							p.sendMessage(new TextComponent(MessageManager.getMessage("report.exists").replace("%id%", id + "")));
							return;
						}
						
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.admin.name")));
						
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.show.id").replace("%id%", id + "")));
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.show.reporter").replace("%reporter%", report.getReporterName())));
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.show.victim").replace("%victim%", report.getVictimName())));
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.show.server").replace("%server%", report.getLocation())));
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.show.date").replace("%date%",   report.getDate() + "")));
						// The stored comment is sent as is, without a message template.
						p.sendMessage(new TextComponent(report.getComment()));
						p.sendMessage(new TextComponent(" "));
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.show.delete").replace("%id%", id + "")));
						return;
						
						
					} catch (SQLException e) {
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.exists").replace("%id%", id + "")));
						return;
					}
					
				} else if(args[0].equalsIgnoreCase("delete")) {
					if(!isadmin) {
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.invalid.report")));
						return;
					}
					
					if(!Misc.isInteger(args[1])) {
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.invalid.delete")));
						return;
					}
					
					int id = Integer.parseInt(args[1]);
					
					
					// Each admin can hold one pending deletion, so a second delete is refused
					// until confirm or the 30 second expiry clears it.
					if(Main.waiting.containsKey(p.getUniqueId())) {
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.alreadyprepared")));
						return;
					}
					
					
					try {
						Report report = new Report(id);
						
						if(!report.isInDatabase()) {
							p.sendMessage(new TextComponent(MessageManager.getMessage("report.exists").replace("%id%", id + "")));
							return;
						}
						
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.admin.name")));
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.delete.are.you.sure").replace("%id%", id + "")));
						// The id is stored only after the report is known to exist, so confirm
						// always refers to a report that was found.
						Main.waiting.put(p.getUniqueId(), id);
						// The pending deletion expires after 30 seconds, unless a newer one replaced it
						ProxyServer.getInstance().getScheduler().schedule(Main.getPlugin(), new Runnable() {
							
							@Override
							public void run() {
								if(Main.waiting.containsKey(p.getUniqueId())) {
									// The two-argument remove deletes the entry only while it
									// still maps to this id.
									Main.waiting.remove(p.getUniqueId(), id);
								}
							}
						}, 30, TimeUnit.SECONDS);
						return;
						
						
					} catch (SQLException e) {
						p.sendMessage(new TextComponent(MessageManager.getMessage("report.exists").replace("%id%", id + "")));
						return;
					}
					
					
				} else {
					// An admin whose first word is not a subcommand is told to give a longer
					// reason, so admins file reports only through the three-or-more-word branch
					// below.
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.longerreason")));
					return;
				}
			}
			
			// Reached only by non-admins with two words, i.e. a target and a one-word reason; the
			// name must match an online player exactly, case included.
			boolean isonline = false;
			for(ProxiedPlayer online : ProxyServer.getInstance().getPlayers()) {
				if(online.getName().equals(args[0])) {
					isonline = true;
				}
			}
			if(isonline == false) {
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.notonline").replace("%player%", args[0])));
				return;
			}
			ProxiedPlayer victim = ProxyServer.getInstance().getPlayer(args[0]);
			StringBuilder comment = new StringBuilder();
			// Joins every word after the target with single spaces, e.g. ["Steve", "hacking",
			// "fly"] becomes "hacking fly".
			for (int i = 1; i < args.length; i++) {
				if (i > 1)
					comment.append(" ");
				comment.append(args[i]);
			}
			
			try {
				// The cooldown entry is added only after addReport succeeds, so an SQLException
				// prints a stack trace, sends no reply and leaves the player free to report again.
				if(!Main.time.contains(p.getUniqueId())) {
					Utils.addReport(p, victim, comment.toString());
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.created").replace("%player%", victim.getName())));
					Main.time.add(p.getUniqueId());
					UUID u = p.getUniqueId();
					// Reporting cooldown of 10 minutes
					ProxyServer.getInstance().getScheduler().schedule(Main.getPlugin(), new Runnable() {
						
						@Override
						public void run() {
							if(Main.time.contains(u)) {
								Main.time.remove(u);
							}
							
						}
					}, 10, TimeUnit.MINUTES);
				} else {
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.timeout")));
					return;
				}
				
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			
			return;
		}
		// Lengths 0, 1 and 2 all return above, so this handles three or more words for admins and
		// non-admins alike with the same report and cooldown steps.
		if(args.length >= 1) {
			boolean isonline = false;
			for(ProxiedPlayer online : ProxyServer.getInstance().getPlayers()) {
				if(online.getName().equals(args[0])) {
					isonline = true;
				}
			}
			
			if(isonline == false) {
				p.sendMessage(new TextComponent(MessageManager.getMessage("report.notonline").replace("%player%", args[0])));
				return;
			}
			
			ProxiedPlayer victim = ProxyServer.getInstance().getPlayer(args[0]);
			
			StringBuilder comment = new StringBuilder();
			for (int i = 1; i < args.length; i++) {
				if (i > 1)
					comment.append(" ");
				comment.append(args[i]);
			}
			
			try {
				if(!Main.time.contains(p.getUniqueId())) {
					Utils.addReport(p, victim, comment.toString());
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.created").replace("%player%", victim.getName())));
					Main.time.add(p.getUniqueId());
					UUID u = p.getUniqueId();
					ProxyServer.getInstance().getScheduler().schedule(Main.getPlugin(), new Runnable() {
						
						@Override
						public void run() {
							if(Main.time.contains(u)) {
								Main.time.remove(u);
							}
							
						}
					}, 10, TimeUnit.MINUTES);
				} else {
					p.sendMessage(new TextComponent(MessageManager.getMessage("report.timeout")));
					return;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			return;
		}
		return;
	}
}
