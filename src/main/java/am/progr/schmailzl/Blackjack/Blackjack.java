/*
 * Runs a blackjack plugin on a Bukkit server. On enable it checks for the Vault economy service
 * and the ImageOnMap plugin, then loads configuration, saved inventories and table data through
 * FileManager. Every /bj or /blackjack command goes to a handler. The console gets a small set of
 * VIP, reload and restore commands. Players get game, editing and admin commands, each behind a
 * blackjack.* permission. Card pictures are made once per world by a timer that drives the /tomap
 * command and records the first map ID, which getMapData later uses to turn a card code into a map
 * ID. Tables are built through setBlock and createSign, which fill the undo and back buffers that
 * undo and create read back.
 */
package am.progr.schmailzl.Blackjack;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Besides FileManager, the class holds the state of two jobs that span several calls. One is the
 * card generation timer (generating, tick, n, player, send, log, startnr). The other is the
 * buffers of the most recent table build (undo, undonr, back, backnr, undoWorld). Only one
 * generation can be running, because setup is refused while generating is set. Only the table
 * built by the last create can be undone, because each create resets both buffers.
 */
public class Blackjack extends JavaPlugin {

	/**
	 * Set in onEnable from getVersion, so a descriptor version of "1.2.3" becomes 1.23. It is
	 * passed to FileManager and printed by info and onDisable.
	 */
	public static double version = 0;
	/**
	 * Filled by setupEconomy from the service registry and read through getEcon. It stays null
	 * when Vault or an economy provider is missing; onEnable then disables the plugin before
	 * anything uses it.
	 */
	private static Economy econ = null;

	public FileManager fm;
	/**
	 * startnr is the map ID of the first generated card picture. It starts at 1 and is overwritten
	 * with the real ID once the first map arrives. undonr and backnr are the next free rows of
	 * undo and back, and create resets both to 0 before building.
	 */
	private int startnr, undonr, backnr;
	private Listeners pl;
	/**
	 * True while the generation timer runs; the setup command refuses to start a second run while
	 * it is set. The timer clears it both on success and when it aborts because slot 0 held
	 * something other than a map.
	 */
	private boolean generating;
	/**
	 * Each undo row holds x, y, z, type ID and data of a block as it was before a create overwrote
	 * it. One create writes 89 rows (84 cleared blocks in a 7 by 4 by 3 box plus 5 signs), which
	 * fits the 128 rows allocated. Each back row holds type ID and data of one of the 10 blocks
	 * around the back of the wall that create fills temporarily and then restores in the same
	 * order.
	 */
	private int[][] undo, back;
	/**
	 * World of the last build; undo is refused unless the player stands in this world. It is set
	 * to an empty string after undo, or when the last table is deleted, and it starts as "-1" on
	 * enable.
	 */
	private String undoWorld;
	/**
	 * Built lazily by getGenerate: 53 card codes whose positions, added to a world's start map ID,
	 * give each card's map ID.
	 */
	private String[] generate;
	/**
	 * Handle of the repeating generation task, kept in a field so that run can cancel its own
	 * task.
	 */
	private BukkitTask tick;
	/**
	 * Index of the next card the timer will request through /tomap. It runs from 0 to 53, and 53
	 * means every request has been sent and the timer is waiting for the last map.
	 */
	private int n;
	/**
	 * The player running setup. Slot 0 of their inventory receives each new map and so serves as
	 * the hand-off point between /tomap and the timer.
	 */
	private Player player;
	/**
	 * Receiver of the progress and error messages from the timer; it is the same object as player.
	 */
	private CommandSender send;
	private Logger log;
	private String absPath;

	/**
	 * The startup order matters. FileManager is created first, and an empty data file is written
	 * when none exists. Leftover inventories are then reported, and the default config is copied
	 * and loaded. Only when both dependencies are present are the economy handed to FileManager
	 * and the table data read. On a missing dependency, every missing one is logged, the plugin
	 * disables itself and returns, so readData never runs.
	 */
	@Override
	public void onEnable() {
		version = getVersion();
		generating = false;
		undoWorld = "-1";
		pl = new Listeners(this);
		fm = new FileManager(getDataFolder().toString(), this, pl, null, version);
		// saveData(true) is called the same way the cleardata command calls it, so a first start
		// writes a fresh data file. The folder is created first so the write has a directory to
		// land in.
		File datafile = new File(getDataFolder().toString() + "/data.yml");
		if (!datafile.exists()) {
			getDataFolder().mkdirs();
			fm.saveData(true);
		}
		// Example: a data folder of C:\srv\plugins\Blackjack becomes C:/srv/plugins/Blackjack/,
		// which keeps the URL built in generateCards free of backslashes on Windows.
		absPath = getDataFolder().getAbsolutePath().replace('\\', '/') + "/";
		// A false result is reported as inventories left behind by an unclean shutdown. They are
		// not restored automatically; only the restoreall command does that, from the console or
		// by a player with blackjack.restoreall.
		if (!fm.readInventoryDatabase()) {
			getLogger().severe("The plugin hasn't been disabled correctly!");
			getLogger().severe("There are inventories to restore!");
			getLogger().severe("Use \"/bj restoreall\"");
		}
		// saveDefaultConfig only writes config.yml when it does not exist yet, so loadConfig
		// always has a file to read and an admin's edits are kept.
		saveDefaultConfig();
		fm.loadConfig(false);
		fm.update();
		// Looked up before setupEconomy so that, when Vault is missing as well, both problems are
		// logged in the same start before disabling.
		boolean ImageOnMap = getServer().getPluginManager().getPlugin("ImageOnMap") != null;
		if (!setupEconomy()) {
			getLogger().severe("Couldn't find Vault!");
			getLogger().severe("You need to install Vault to use this plugin!");
			if (!ImageOnMap) {
				getLogger().severe("Couldn't find ImageOnMap!");
				getLogger().severe("You need to install ImageOnMap to use this plugin!");
			}
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		if (!ImageOnMap) {
			getLogger().severe("Couldn't find ImageOnMap!");
			getLogger().severe("You need to install ImageOnMap to use this plugin!");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		fm.loadVault(getEcon());
		fm.readData();
		getLogger().info("Blackjack v" + getDescription().getVersion() + " by ExampleDev successfully loaded!");
	}

	/**
	 * Ends the game of each enabled table and removes its villager; tables that are not enabled
	 * are skipped. fm and pl are then dropped.
	 */
	@Override
	public void onDisable() {
		for (int i = 0; i < fm.table.length; i++) {
			if (fm.table[i].enabled) {
				fm.table[i].bj.close();
				fm.table[i].villager.remove();
			}
		}
		getLogger().info("Blackjack " + version + " by ExampleDev disabled!");
		fm = null;
		pl = null;
	}

	/**
	 * Dispatches on args[0], compared case-insensitively, with several aliases per action. Every
	 * path returns true, so Bukkit prints no usage text, except when the command name is neither
	 * bj nor blackjack. Command blocks are refused, other non-player senders get the console
	 * subset, and players go through the chain of subcommands. A player's unknown word ends in
	 * teleport, which treats it as a table name or number.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (!cmd.getName().equalsIgnoreCase("bj") && !cmd.getName().equalsIgnoreCase("blackjack")) {
			return false;
		}
		if (!(sender instanceof Player)) {
			if (sender instanceof BlockCommandSender) {
				getLogger().info("There are no commandblock commands for Blackjack!");
				return true;
			}
			// With no arguments the console gets its own help list; help ignores the page number
			// when the sender is null.
			if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("h") || args[0].equalsIgnoreCase("?")) {
				help(null, 0);
				return true;
			}
			if (args[0].equalsIgnoreCase("reload")) {
				reload();
				getLogger().info("Config and VIP list reloaded.");
				return true;
			}
			if (args[0].equalsIgnoreCase("restoreall")) {
				fm.restoreall();
				getLogger().info("All inventories have been restored.");
				return true;
			}
			if (args[0].equalsIgnoreCase("viplist") || args[0].equalsIgnoreCase("vip") || args[0].equalsIgnoreCase("vips")) {
				// Names are packed into log lines of at most 48 characters. Example with
				// ten-letter names: each "name, " adds 12 characters, so four names fill 48 and
				// the fifth triggers output of the line and starts a new one. The last name is
				// printed without a trailing comma, either appended to the current line or on its
				// own line when it would not fit.
				if (fm.enableVIPlist && fm.vips.size() != 0) {
					getLogger().info("VIP list (" + fm.vips.size() + " VIPs):");
					String s1 = "";
					for (int i = 0; i < fm.vips.size(); i++) {
						if ((s1 + fm.vips.get(i) + ", ").length() <= 48) {
							if (i == fm.vips.size() - 1) {
								s1 = s1 + fm.vips.get(i);
								getLogger().info(s1);
							} else {
								s1 = s1 + fm.vips.get(i) + ", ";
							}
						} else {
							getLogger().info(s1);
							if (i == fm.vips.size() - 1) {
								getLogger().info(fm.vips.get(i));
							} else {
								s1 = fm.vips.get(i) + ", ";
							}
						}
					}
					return true;
				}
				getLogger().info("There is no VIP list on the server.");
				return true;
			}
			if (args[0].equalsIgnoreCase("isvip")) {
				if (args.length < 2) {
					getLogger().info(ChatColor.RED + "Usage: /bj isvip [Playername]");
					return true;
				}
				// isVIPbecause codes: -3 means offline but on the list, -1 offline and not on the
				// list (the permission cannot be checked), 1 not VIP, 2 permission only, 3 list
				// only, 4 both. Any other value prints nothing.
				int result = fm.isVIPbecause(args[1]);
				switch (result) {
				case -3:
					getLogger().info(args[1] + " is VIP because he/she is on the VIP list. Couldn't check if he/she has the vip permission, because the Player isn't online.");
					break;
				case -1:
					getLogger().info(args[1] + " isn't on the VIP list. Maybe he/she has the vip permission, but the player has to be online to check it.");
					break;
				case 1:
					getLogger().info(args[1] + " isn't VIP.");
					break;
				case 2:
					getLogger().info(args[1] + " is VIP because of the permission \"blackjack.vip\".");
					break;
				case 3:
					getLogger().info(args[1] + " is VIP because he/she is on the VIP list.");
					break;
				case 4:
					getLogger().info(args[1] + " is VIP. He/She has the permission \"blackjack.vip\" AND is on the VIP list.");
					break;
				default:
					break;
				}
				return true;
			}
			if (args[0].equalsIgnoreCase("addvip")) {
				if (args.length < 2) {
					getLogger().info("Usage: /bj addvip [Playername]");
					return true;
				}
				// addVIP result: 0 means added, 1 already VIP through the blackjack.vip
				// permission, 2 already on the list; other values print nothing.
				int result = fm.addVIP(args[1]);
				switch (result) {
				case 0:
					getLogger().info("The player is now VIP.");
					break;
				case 1:
					getLogger().info("The player is already VIP.");
					getLogger().info("He/She has the permission \"blackjack.vip\".");
					break;
				case 2:
					getLogger().info("The player is already on the VIP list.");
					break;
				default:
					break;
				}
				return true;
			}
			if (args[0].equalsIgnoreCase("removevip") || args[0].equalsIgnoreCase("remvip") || args[0].equalsIgnoreCase("deletevip")
					|| args[0].equalsIgnoreCase("delvip")) {
				if (args.length < 2) {
					getLogger().info("Usage: /bj removevip [Playername]");
					return true;
				}
				// removeVIP only tells whether the name was on the list. An online player is
				// checked again afterwards because the blackjack.vip permission still makes them
				// VIP without the list.
				if (fm.removeVIP(args[1])) {
					Player player = getServer().getPlayer(args[1]);
					if (player != null && fm.isVIP(player)) {
						getLogger().info("The player is no longer on the VIP list, but he/she has the vip-permission.");
					} else {
						getLogger().info("The player is no longer VIP.");
					}
				} else {
					getLogger().info("The player isn't on the VIP list!");
				}
				return true;
			}
			if (args[0].equalsIgnoreCase("togglevip") || args[0].equalsIgnoreCase("toggle") || args[0].equalsIgnoreCase("viptoggle")) {
				if (args.length < 2) {
					getLogger().info("Usage: /bj togglevip [Tablename]");
					return true;
				}
				// The console has no location, so a table can only be chosen by name here. The new
				// VIP state is saved to the data file straight away.
				int index = fm.getTableIndex(args[1]);
				if (index == -1) {
					getLogger().info("There is no table named \"" + args[1] + "\".");
					return true;
				}
				fm.table[index].toggleVIP();
				if (fm.table[index].vip) {
					getLogger().info("The table is now a VIP table.");
				} else {
					getLogger().info("The table is no longer a VIP table.");
				}
				fm.saveData(false);
				return true;
			}
			getLogger().info("No such console command!");
			return true;
		}
		// From here the sender is a player. Each branch checks its own permission, except help and
		// the teleport branches; teleport checks blackjack.teleport itself.
		final Player p = (Player) sender;
		if (args.length == 0) {
			help(sender, 1);
			return true;
		}
		if (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("h") || args[0].equalsIgnoreCase("?")) {
			if (args.length > 1) {
				// A non-numeric page is rejected. A numeric page outside 1 to 4 prints nothing,
				// because help only has content for those pages.
				if (!isInteger(args[1])) {
					sender.sendMessage(ChatColor.RED + "Usage: /bj help [page]");
					return true;
				}
				help(sender, Integer.parseInt(args[1]));
				return true;
			}
			help(sender, 1);
			return true;
		}
		if (args[0].equalsIgnoreCase("join") || args[0].equalsIgnoreCase("j")) {
			if (p.hasPermission("blackjack.play")) {
				Table table;
				// getFreeSeat is told whether the player is VIP, so VIP status can change which
				// tables qualify. When a table is found, joining here only teleports the player to
				// it by name.
				if ((table = fm.getFreeSeat(fm.isVIP(p))) == null) {
					sender.sendMessage(ChatColor.RED + "There is no free table.");
					return true;
				}
				teleport(sender, table.name, false);
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("leave") || args[0].equalsIgnoreCase("l")) {
			if (p.hasPermission("blackjack.play")) {
				Table table;
				if ((table = fm.getTable(p)) == null) {
					sender.sendMessage(ChatColor.RED + "You haven't joined any table!");
					return true;
				}
				// Leaving is handed to the game object of the table the player is registered at.
				table.bj.leave(p);
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("stake") || args[0].equalsIgnoreCase("setstake")) {
			if (p.hasPermission("blackjack.stake")) {
				if (args.length < 2) {
					sender.sendMessage(ChatColor.RED + "Usage: /bj stake [stake]");
					return true;
				}
				Table table;
				if ((table = fm.getTable(p)) == null) {
					sender.sendMessage(ChatColor.RED + "You haven't joined any table!");
					return true;
				}
				// Unlike setlimit and setminimum, a comma decimal is not converted here, so "2,5"
				// is rejected by isDouble while "2.5" passes.
				if (!isDouble(args[1])) {
					sender.sendMessage(ChatColor.RED + "Your stake has to be a number!");
					return true;
				}
				double stake = Double.parseDouble(args[1]);
				// Checks run in order: format, minimum, then limit. With minimum 10 and limit 100,
				// a stake of 5 fails the minimum and 150 fails the limit. With limit 0, any stake
				// of 10 or more passes.
				if (stake < table.minimum) {
					sender.sendMessage(ChatColor.RED + "Your stake has to be greater than the table minimum!");
					return true;
				}
				// A limit of 0 or less means the table has no limit
				if (table.limit > 0 && stake > table.limit) {
					sender.sendMessage(ChatColor.RED + "Your stake is above the table limit!");
					return true;
				}
				// The player's seat is found by getSeatIndex, and the stake is stored on that
				// seat; help page 2 describes it as applying to the next round.
				table.bj.seat[table.bj.getSeatIndex(p)].setStake(stake);
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("viplist") || args[0].equalsIgnoreCase("vip") || args[0].equalsIgnoreCase("vips")) {
			if (p.hasPermission("blackjack.viplist")) {
				if (fm.enableVIPlist && fm.vips.size() != 0) {
					sender.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "VIP list (" + fm.vips.size() + " VIPs):");
					String s = "";
					for (int i = 0; i < fm.vips.size(); i++) {
						if ((s + fm.vips.get(i) + ", ").length() <= 48) {
							if (i == fm.vips.size() - 1) {
								s = s + fm.vips.get(i);
								sender.sendMessage(ChatColor.GREEN + s);
							} else {
								s = s + fm.vips.get(i) + ", ";
							}
						} else {
							sender.sendMessage(ChatColor.GREEN + s);
							if (i == fm.vips.size() - 1) {
								sender.sendMessage(ChatColor.GREEN + fm.vips.get(i));
							} else {
								s = fm.vips.get(i) + ", ";
							}
						}
					}
					return true;
				}
				sender.sendMessage(ChatColor.GREEN + "There is no VIP list on the server.");
				return true;
			}
			sender.sendMessage(ChatColor.RED + "You don't have permission!");
			return true;
		}
		if (args[0].equalsIgnoreCase("isvip")) {
			if (p.hasPermission("blackjack.viplist")) {
				if (args.length < 2) {
					sender.sendMessage(ChatColor.RED + "Usage: /bj isvip [Playername]");
					return true;
				}
				int result = fm.isVIPbecause(args[1]);
				switch (result) {
				case -3:
					sender.sendMessage(ChatColor.GREEN + args[1] + " is VIP because he/she is on the VIP list." + " Couldn't check if he/she has the vip permission, because the Player isn't online.");
					break;
				case -1:
					sender.sendMessage(ChatColor.GREEN + args[1] + " isn't on the VIP list. Maybe he/she has the vip permission, but the player has to be online to check it.");
					break;
				case 1:
					sender.sendMessage(ChatColor.GREEN + args[1] + " isn't VIP.");
					break;
				case 2:
					sender.sendMessage(ChatColor.GREEN + args[1] + " is VIP because of the permission \"blackjack.vip\".");
					break;
				case 3:
					sender.sendMessage(ChatColor.GREEN + args[1] + " is VIP because he/she is on the VIP list.");
					break;
				case 4:
					sender.sendMessage(ChatColor.GREEN + args[1] + " is VIP. He/She has the permission \"blackjack.vip\" AND is on the VIP list.");
					break;
				default:
					break;
				}
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("setup")) {
			if (p.hasPermission("blackjack.setup")) {
				// Only one generation may run, because the timer state (n, player, send, tick)
				// lives in single fields.
				if (generating) {
					sender.sendMessage(ChatColor.RED + "This Server is already downloading!");
					return true;
				}
				generateCards(sender);
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("invclear")) {
			if (p.hasPermission("blackjack.invclear")) {
				p.getInventory().clear();
				sender.sendMessage("Inventory cleared.");
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("getcard")) {
			if (p.hasPermission("blackjack.getcard")) {
				// Card maps exist per world, so the current world needs a start map ID recorded by
				// a finished setup.
				if (!fm.hasSetup(p.getWorld().getName())) {
					sender.sendMessage(ChatColor.RED + "You have to generate the cards for this world first!");
					sender.sendMessage(ChatColor.RED + "Type: /bj setup");
					return true;
				}
				int nr = 1;
				if (args.length < 2) {
					sender.sendMessage(ChatColor.RED + "Usage: /bj getcard [card] ([count])");
					sender.sendMessage(ChatColor.RED + "Example: /bj getcard HA    <- Heart Ace");
					return true;
				}
				// The count defaults to 1, and a third argument that is not an integer aborts the
				// command. The card code is resolved by getMapData, so an unknown code yields the
				// card-back map at index 0.
				if (args.length > 2 && isInteger(args[2])) {
					nr = Integer.parseInt(args[2]);
				} else if (args.length > 2) {
					sender.sendMessage(ChatColor.RED + "The third argument has to be a number!");
					return true;
				}
				// The map ID is given as the item's durability, which is how a legacy MAP item
				// stack selects the map it shows.
				p.getInventory().addItem(new ItemStack(Material.MAP, nr, (short) getMapData(p.getWorld().getName(), args[1])));
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("create")) {
			if (p.hasPermission("blackjack.create")) {
				if (!fm.hasSetup(p.getWorld().getName())) {
					sender.sendMessage(ChatColor.RED + "You have to generate the cards for this world first!");
					sender.sendMessage(ChatColor.RED + "Type: /bj setup");
					return true;
				}
				// overlap tests a point one block ahead of the player against every table's
				// bounding box, so two tables cannot be built into each other.
				if (overlap(sender)) {
					sender.sendMessage(ChatColor.RED + "There is another table at this location!");
					return true;
				}
				// Example: with 3 tables stored, the default name is Table4, which also lets "/bj
				// 4" reach it through teleport.
				String name = "Table" + (fm.table.length + 1);
				if (args.length > 1) {
					name = args[1];
				}
				create(sender, name, false);
				sender.sendMessage(ChatColor.AQUA + "Now you can start playing blackjack.");
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("createvip") || args[0].equalsIgnoreCase("createviptable") || args[0].equalsIgnoreCase("vipcreate") || args[0].equalsIgnoreCase("viptable")) {
			if (p.hasPermission("blackjack.createvip")) {
				if (!fm.hasSetup(p.getWorld().getName())) {
					sender.sendMessage(ChatColor.RED + "You have to generate the cards for this world first!");
					sender.sendMessage(ChatColor.RED + "Type: /bj setup");
					return true;
				}
				if (overlap(sender)) {
					sender.sendMessage(ChatColor.RED + "There is another table at this location!");
					return true;
				}
				String name = "Table" + (fm.table.length + 1);
				if (args.length > 1) {
					name = args[1];
				}
				create(sender, name, true);
				sender.sendMessage(ChatColor.AQUA + "Now you can start playing blackjack.");
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("togglevip") || args[0].equalsIgnoreCase("toggle") || args[0].equalsIgnoreCase("viptoggle")) {
			if (p.hasPermission("blackjack.createvip")) {
				// A named table is used when given; otherwise the table containing the player's
				// location is used. Either way the change is saved straight away.
				int index = -1;
				if (args.length > 1) {
					index = fm.getTableIndex(args[1]);
					if (index == -1) {
						sender.sendMessage(ChatColor.RED + "There is no table named \"" + args[1] + "\".");
						return true;
					}
				} else {
					index = fm.getTableIndex(p.getLocation());
					if (index == -1) {
						sender.sendMessage(ChatColor.RED + "There is no table at your location!");
						return true;
					}
				}
				fm.table[index].toggleVIP();
				if (fm.table[index].vip) {
					sender.sendMessage(ChatColor.DARK_BLUE + "The table is now a VIP table.");
				} else {
					sender.sendMessage(ChatColor.DARK_BLUE + "The table is no longer a VIP table.");
				}
				fm.saveData(false);
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("undo")) {
			if (p.hasPermission("blackjack.create")) {
				// Undo only works in the world of the last build and when at least one table
				// exists. It always removes the last table in fm.table and replays the undo buffer
				// of the most recent create.
				if (!undoWorld.equals(p.getWorld().getName()) || fm.table.length == 0) {
					sender.sendMessage(ChatColor.RED + "There is nothing in this world to undo!");
					return true;
				}
				undo(p.getWorld());
				sender.sendMessage("Undo finished.");
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("color") || args[0].equalsIgnoreCase("setcolor")) {
			if (p.hasPermission("blackjack.color")) {
				if (args.length < 2) {
					sender.sendMessage(ChatColor.RED + "Too few arguments.");
					sender.sendMessage(ChatColor.RED + "Usage: /bj setcolor [color ID or color name]");
					return true;
				}
				int index = fm.getTableIndex(p.getLocation());
				if (index == -1) {
					sender.sendMessage(ChatColor.RED + "There is no table at your location!");
					return true;
				}
				// A word is looked up by getColor, and a second word is joined to it, so "light
				// blue" gives 3. A number is used as its absolute value, so "-14" gives 14. An
				// unknown word is reported with both words echoed.
				int color = 0;
				if (!isInteger(args[1])) {
					if (args.length > 2) {
						color = getColor(args[1], args[2]);
					} else {
						color = getColor(args[1], "#-1");
					}
					if (color == -1) {
						String st = "";
						if (args.length > 2) {
							st = " " + args[2];
						}
						sender.sendMessage(ChatColor.RED + "There is no color named \"" + args[1] + st + "\".");
						return true;
					}
				} else {
					color = Math.abs(Integer.parseInt(args[1]));
				}
				// Table colors are wool data values, as help page 4 states, so they clash with the
				// wall only when the wall is wool (ID 35) with the same data value.
				if (fm.table[index].wallID == 35 && color == fm.table[index].wallData) {
					sender.sendMessage(ChatColor.RED + "You can't use the same block for the table" + " and the wall.");
					return true;
				}
				fm.table[index].color(color);
				sender.sendMessage("Table colored.");
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("setblock") || args[0].equalsIgnoreCase("setblocks")) {
			if (p.hasPermission("blackjack.setblock")) {
				if (args.length < 2) {
					sender.sendMessage(ChatColor.RED + "Too few arguments.");
					sender.sendMessage(ChatColor.RED + "Usage: /bj setblock [ID] ([DataValue])");
					return true;
				}
				int index = fm.getTableIndex(p.getLocation());
				if (index == -1) {
					sender.sendMessage(ChatColor.RED + "There is no table at your location!");
					return true;
				}
				// Two-argument form: ID and data value are given separately, and both are taken as
				// absolute values before the solid-block and same-as-wall checks.
				if (args.length > 2) {
					if (isInteger(args[1]) && isInteger(args[2])) {
						int ID = Math.abs(Integer.parseInt(args[1]));
						int data = Math.abs(Integer.parseInt(args[2]));
						if (!fm.isSolid(ID)) {
							sender.sendMessage(ChatColor.RED + "You can't use this block!");
							return true;
						}
						if (ID == fm.table[index].wallID && data == fm.table[index].wallData) {
							sender.sendMessage(ChatColor.RED + "You can't use the same block for the table" + " and the wall.");
							return true;
						}
						fm.table[index].setBlock(ID, data);
						sender.sendMessage("The table is now made of the block with the ID " + ID + ":" + data + ".");
					} else {
						sender.sendMessage(ChatColor.RED + "Both arguments have to be integers!");
					}
					return true;
				}
				// One-argument form. Any run of -,.;*_ becomes ':', so "35-14" and "35_14" both
				// become "35:14", meaning ID 35 with data 14. Because '-' is a separator, "-5"
				// becomes ":5" and is rejected, since the part before ':' is empty.
				String st = args[1];
				st = st.replaceAll("[-,.;*_]+", ":");
				String ID = "1", data = "0";
				int sepindex = st.indexOf(':');
				if (sepindex == -1) {
					if (!isInteger(args[1])) {
						sender.sendMessage(ChatColor.RED + "Your argument has to be an integer!");
						return true;
					}
					int nr = Math.abs(Integer.parseInt(args[1]));
					if (!fm.isSolid(nr)) {
						sender.sendMessage(ChatColor.RED + "You can't use this block!");
						return true;
					}
					// Without a data part the block gets data 0, so it clashes with the wall only
					// when the wall also has data 0 and the same ID.
					if (fm.table[index].wallData == 0 && nr == fm.table[index].wallID) {
						sender.sendMessage(ChatColor.RED + "You can't use the same block for the table" + " and the wall.");
						return true;
					}
					fm.table[index].setBlock(nr, 0);
					sender.sendMessage("The table is now made of the block with the ID " + nr + ".");
				} else {
					ID = st.substring(0, sepindex);
					data = st.substring(sepindex + 1);
					if (!isInteger(ID) || !isInteger(data)) {
						sender.sendMessage(ChatColor.RED + "Both arguments have to be integers!");
						return true;
					}
					int nrID = Math.abs(Integer.parseInt(ID));
					int nrData = Math.abs(Integer.parseInt(data));
					if (!fm.isSolid(nrID)) {
						sender.sendMessage(ChatColor.RED + "You can't use this block!");
						return true;
					}
					if (nrID == fm.table[index].wallID && nrData == fm.table[index].wallData) {
						sender.sendMessage(ChatColor.RED + "You can't use the same block for the table" + " and the wall.");
						return true;
					}
					fm.table[index].setBlock(nrID, nrData);
					sender.sendMessage("The table is now made of the block with the ID " + nrID + ":" + nrData + ".");
				}
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("setwall") || args[0].equalsIgnoreCase("setwalls")) {
			if (p.hasPermission("blackjack.setblock")) {
				if (args.length < 2) {
					sender.sendMessage(ChatColor.RED + "Too few arguments.");
					sender.sendMessage(ChatColor.RED + "Usage: /bj setwall [ID] ([DataValue])");
					return true;
				}
				int index = fm.getTableIndex(p.getLocation());
				if (index == -1) {
					sender.sendMessage(ChatColor.RED + "There is no table at your location!");
					return true;
				}
				if (args.length > 2) {
					if (isInteger(args[1]) && isInteger(args[2])) {
						int ID = Math.abs(Integer.parseInt(args[1]));
						int data = Math.abs(Integer.parseInt(args[2]));
						// getBlockID returns the table block as {ID, data}, and the wall may not
						// equal it. The checks mirror setblock with the roles of table and wall
						// swapped.
						int[] table_block = fm.table[index].getBlockID();
						if (!fm.isSolid(ID)) {
							sender.sendMessage(ChatColor.RED + "You can't use this block!");
							return true;
						}
						if (ID == table_block[0] && data == table_block[1]) {
							sender.sendMessage(ChatColor.RED + "You can't use the same block for the table" + " and the wall.");
							return true;
						}
						fm.table[index].setWall(ID, data);
						sender.sendMessage("The wall is now made of the block with the ID " + ID + ":" + data + ".");
					} else {
						sender.sendMessage(ChatColor.RED + "Both arguments have to be integers!");
					}
					return true;
				}
				String st = args[1];
				st = st.replaceAll("[-,.;*_]+", ":");
				String ID = "1", data = "0";
				int sepindex = st.indexOf(':');
				if (sepindex == -1) {
					if (!isInteger(args[1])) {
						sender.sendMessage(ChatColor.RED + "Your argument has to be an integer!");
						return true;
					}
					int nr = Math.abs(Integer.parseInt(args[1]));
					int[] table_block = fm.table[index].getBlockID();
					if (!fm.isSolid(nr)) {
						sender.sendMessage(ChatColor.RED + "You can't use this block!");
						return true;
					}
					if (table_block[1] == 0 && nr == table_block[0]) {
						sender.sendMessage(ChatColor.RED + "You can't use the same block for the table" + " and the wall.");
						return true;
					}
					fm.table[index].setWall(nr, 0);
					sender.sendMessage("The wall is now made of the block with the ID " + nr + ".");
				} else {
					ID = st.substring(0, sepindex);
					data = st.substring(sepindex + 1);
					if (!isInteger(ID) || !isInteger(data)) {
						sender.sendMessage(ChatColor.RED + "Both arguments have to be integers!");
						return true;
					}
					int nrID = Math.abs(Integer.parseInt(ID));
					int nrData = Math.abs(Integer.parseInt(data));
					int[] table_block = fm.table[index].getBlockID();
					if (!fm.isSolid(nrID)) {
						sender.sendMessage(ChatColor.RED + "You can't use this block!");
						return true;
					}
					if (nrID == table_block[0] && nrData == table_block[1]) {
						sender.sendMessage(ChatColor.RED + "You can't use the same block for the table" + " and the wall.");
						return true;
					}
					fm.table[index].setWall(nrID, nrData);
					sender.sendMessage("The wall is now made of the block with the ID " + nrID + ":" + nrData + ".");
				}
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("setlimit") || args[0].equalsIgnoreCase("setmaximum")) {
			if (p.hasPermission("blackjack.edit")) {
				if (args.length < 2) {
					sender.sendMessage(ChatColor.RED + "Too few arguments.");
					sender.sendMessage(ChatColor.RED + "Usage: /bj setlimit [limit]");
					return true;
				}
				String s = args[1];
				// Commas become dots, so "2,5" is read as 2.5. The format is checked before the
				// table lookup, so a bad number is reported even away from a table.
				s = s.replaceAll("[,]", ".");
				if (!isDouble(s)) {
					sender.sendMessage(ChatColor.RED + "The limit has to be a number!");
					return true;
				}
				int index = fm.getTableIndex(p.getLocation());
				if (index == -1) {
					sender.sendMessage(ChatColor.RED + "There is no table at your location!");
					return true;
				}
				// setLimit returns false when it rejects the value; the message then states the
				// accepted range (above the minimum, or 0) together with the current minimum. The
				// data is saved only when the limit was accepted.
				if (fm.table[index].setLimit(Double.parseDouble(s))) {
					if (fm.table[index].limit <= 0) {
						sender.sendMessage("The table has no longer a limit.");
					} else {
						sender.sendMessage("The new table limit is " + fm.table[index].limit + ".");
					}
					fm.saveData(false);
				} else {
					sender.sendMessage(ChatColor.RED + "The limit has to be higher than the minimum or 0!");
					sender.sendMessage(ChatColor.RED + "Table Minimum: " + fm.table[index].minimum);
				}
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("setminimum")) {
			if (p.hasPermission("blackjack.edit")) {
				if (args.length < 2) {
					sender.sendMessage(ChatColor.RED + "Too few arguments.");
					sender.sendMessage(ChatColor.RED + "Usage: /bj setminimum [minimum]");
					return true;
				}
				String s = args[1];
				s = s.replaceAll("[,]", ".");
				if (!isDouble(s)) {
					sender.sendMessage(ChatColor.RED + "The minimum has to be a number!");
					return true;
				}
				int index = fm.getTableIndex(p.getLocation());
				if (index == -1) {
					sender.sendMessage(ChatColor.RED + "There is no table at your location!");
					return true;
				}
				double newminimum = Double.parseDouble(s);
				// The minimum must be at least 0. The reply also prints the table's limit after
				// the call, since help page 4 says setminimum sets it to limit times multiplier.
				if (newminimum < 0) {
					sender.sendMessage(ChatColor.RED + "The minimum has to be at least 0!");
					return true;
				}
				fm.table[index].setMinimum(newminimum);
				sender.sendMessage("The new table minimum is " + fm.table[index].minimum + " and the new limit is " + fm.table[index].limit + ".");
				fm.saveData(false);
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("del") || args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("rem")) {
			if (p.hasPermission("blackjack.delete")) {
				delete(sender);
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("forcedelete")) {
			if (p.hasPermission("blackjack.forcedelete")) {
				forcedelete(sender);
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("restoreall")) {
			if (p.hasPermission("blackjack.restoreall")) {
				fm.restoreall();
				sender.sendMessage("All inventories have been restored.");
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("addvip")) {
			if (p.hasPermission("blackjack.managevips")) {
				if (args.length < 2) {
					sender.sendMessage("Usage: /bj addvip [Playername]");
					return true;
				}
				int result = fm.addVIP(args[1]);
				switch (result) {
				case 0:
					sender.sendMessage("The player is now VIP.");
					break;
				case 1:
					sender.sendMessage("The player is already VIP.");
					sender.sendMessage("He/She has the permission \"blackjack.vip\".");
					break;
				case 2:
					sender.sendMessage("The player is already on the VIP list.");
					break;
				default:
					break;
				}
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("removevip") || args[0].equalsIgnoreCase("remvip") || args[0].equalsIgnoreCase("deletevip") || args[0].equalsIgnoreCase("delvip")) {
			if (p.hasPermission("blackjack.managevips")) {
				if (args.length < 2) {
					sender.sendMessage("Usage: /bj removevip [Playername]");
					return true;
				}
				if (fm.removeVIP(args[1])) {
					Player player = getServer().getPlayer(args[1]);
					if (player != null && fm.isVIP(player)) {
						sender.sendMessage("The player is no longer on the VIP list, but he/she has the vip-permission.");
					} else {
						sender.sendMessage("The player is no longer VIP.");
					}
				} else {
					sender.sendMessage(ChatColor.RED + "The player isn't on the VIP list!");
				}
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("reload")) {
			if (p.hasPermission("blackjack.reload")) {
				reload();
				sender.sendMessage("Config and VIP list reloaded.");
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("cleardata")) {
			if (p.hasPermission("blackjack.cleardata")) {
				// Called the same way onEnable writes a fresh data file on first start.
				fm.saveData(true);
				sender.sendMessage("The Blackjack data.yml has been deleted.");
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission!");
			}
			return true;
		}
		if (args[0].equalsIgnoreCase("teleport") || args[0].equalsIgnoreCase("tp") || args[0].equalsIgnoreCase("t")) {
			if (args.length < 2) {
				sender.sendMessage(ChatColor.RED + "Usage: /bj tp [Tablename]");
				return true;
			}
			teleport(sender, args[1], false);
			return true;
		}
		// Any unknown subcommand is tried as a table: "/bj 3" goes to Table3, and "/bj Lobby" goes
		// to the table named Lobby if it exists.
		teleport(sender, args[0], false);
		return true;
	}

	/**
	 * Generates the 53 card maps for the player's world. It extracts the card images, then starts
	 * a timer that every 4 ticks, after a 4-tick delay, requests one image through /tomap as the
	 * player. It waits for each map to arrive in slot 0 before requesting the next one. When all
	 * maps have arrived, it records the world's start map ID, saves it, deletes the images and
	 * undoes the player protections. getMapData assumes the 53 map IDs are consecutive in
	 * getGenerate order, which is why the player is told not to use or create maps meanwhile.
	 */
	private void generateCards(CommandSender sender) {
		generating = true;
		sender.sendMessage("Blackjack will generate and save the cards, this could take a while.");
		sender.sendMessage(ChatColor.DARK_RED + "Don't use or create any maps while generating!");
		sender.sendMessage("Extracting cards...");
		// Extracts every card image from the plugin jar into the data folder's cards directory,
		// replacing older copies, so /tomap can read them through a file URL.
		for (int i = 0; i < 53; i++) {
			saveResource("cards/" + getGenerate()[i] + ".png", true);
		}
		sender.sendMessage("Generating cards...");
		send = sender;
		player = (Player) send;
		n = 0;
		log = getLogger();
		// Creative mode is switched to survival. The listener then stops item pickup and makes the
		// player immortal until the run ends, since any item landing in slot 0 would break the map
		// check.
		if (player.getGameMode().equals(GameMode.CREATIVE)) {
			player.setGameMode(GameMode.SURVIVAL);
		}
		pl.disablePickup(true, player);
		pl.immortal(true, player);
		startnr = 1;
		// Each tick, every 200 ms on the server thread, waits until the previous /tomap call put a map into the first slot, then requests the next card
		tick = getServer().getScheduler().runTaskTimer(this, new Runnable() {
			@Override
			public void run() {
				if (n < 53) {
					// From the second tick on, the previous request must have put a map into slot
					// 0. An empty slot means /tomap is still working, so the tick just returns. A
					// non-map item aborts the run and restores the player's pickup and damage
					// state.
					if (n != 0 && (player.getInventory().getItem(0) == null || !player.getInventory().getItem(0).getData().toString().substring(0, 3).equals("MAP"))) {
						if (player.getInventory().getItem(0) != null) {
							tick.cancel();
							generating = false;
							pl.disablePickup(false, player);
							pl.immortal(false, player);
							send.sendMessage(ChatColor.DARK_RED + "Error while generating the cards!");
							send.sendMessage(ChatColor.DARK_RED + "Don't make changes to your inventory while " + "generating because it's used as buffer!");
						}
						return;
					}
					// The map in slot 0 at n == 1 is the one made for card 0 (the card back), so
					// its durability is the first map ID of the run.
					if (n == 1) {
						startnr = player.getInventory().getItem(0).getDurability();
					}
					// The inventory is cleared before the next request, so slot 0 is empty until
					// the new map arrives and the wait check above can tell old from new.
					player.getInventory().clear();
					String card = getGenerate()[n];
					// Progress is sent after every fifth request: at n+1 = 5, 10, ..., 50.
					if ((n + 1) % 5 == 0) {
						send.sendMessage("Generating: " + (n + 1) + "/53");
					}
					player.chat("/tomap file:///" + absPath + "cards/" + card + ".png resize");
					n++;
				} else {
					// After the 53rd request the timer keeps waiting until the last map is in slot
					// 0, then cancels itself and clears the inventory before finishing.
					if (player.getInventory().getItem(0) != null && player.getInventory().getItem(0).getData().toString().substring(0, 3).equals("MAP")) {
						tick.cancel();
						player.getInventory().clear();
					} else {
						return;
					}
					// fm.worlds and fm.startNr are parallel arrays. A new world is appended to
					// both, growing each by one, and a world that already had cards gets its start
					// ID overwritten at the same index.
					if (!fm.hasSetup(player.getWorld().getName())) {
						String[] worldsnew = new String[fm.worlds.length + 1];
						for (int i = 0; i < fm.worlds.length; i++) {
							worldsnew[i] = fm.worlds[i];
						}
						worldsnew[fm.worlds.length] = player.getWorld().getName();
						fm.worlds = worldsnew;
						int[] startNrnew = new int[fm.startNr.length + 1];
						for (int i = 0; i < fm.startNr.length; i++) {
							startNrnew[i] = fm.startNr[i];
						}
						startNrnew[fm.startNr.length] = startnr;
						fm.startNr = startNrnew;
					} else {
						fm.startNr[fm.getIndex(player.getWorld().getName())] = startnr;
					}
					fm.saveData(false);
					send.sendMessage("Deleting temporary files...");
					System.gc();
					File file = null;
					// Removes the extracted images and then the cards directory.
					// java.io.File.delete removes a directory only when it is empty, so the
					// directory stays if any other file is in it.
					for (int i = 0; i < 53; i++) {
						file = new File(getDataFolder() + "/cards/" + getGenerate()[i] + ".png");
						if (file.exists()) {
							file.delete();
						}
					}
					file = new File(getDataFolder() + "/cards");
					if (file.exists()) {
						file.delete();
					}
					send.sendMessage(ChatColor.AQUA + "Generating done!");
					// Example: a start ID of 200 gives a range of 200 to 252, one map for each of
					// the 53 codes.
					send.sendMessage(ChatColor.AQUA + "The map-IDs of the cards start with " + startnr + " and end with " + (startnr + 52) + ".");
					send.sendMessage(ChatColor.AQUA + "Now you are able to create a Blackjack table.");
					log.info("Generating and saving the cards in World " + player.getWorld().getName() + " done!");
					pl.disablePickup(false, player);
					pl.immortal(false, player);
					tick = null;
					player = null;
					log = null;
					generating = false;
				}
			}
		}, 4, 4);
	}

	/**
	 * Accepts an optional sign followed by digits, so "+5" and "-5" pass, while "5.0" and "" do
	 * not. Digit strings of any length match, so a number beyond int range passes here and then
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public boolean isInteger(String s) {
		if (s.matches("[+-]?[0-9]+")) {
			return true;
		}
		return false;
	}

	/**
	 * Needs digits before an optional decimal part: "3", "-3.5" and "+0.25" pass, while ".5", "3."
	 * and "1e3" do not. Comma decimals have to be converted by the caller first.
	 */
	public boolean isDouble(String s) {
		if (s.matches("[+-]?[0-9]+([.][0-9]+)?")) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a table facing the player's direction, with the player's block as the front-middle
	 * point. It first clears a 7-wide, 4-deep, 3-high box, recording each block for undo. It then
	 * lays five signs in the front row, 5 by 2 table blocks behind them, and a 3-high wall with an
	 * iron door in the middle. It adds a card frame at wall height plus a row of seven frames
	 * above. Finally it registers the table in FileManager, saves, and puts the card-back map in
	 * the table's hitframe. The four direction branches mirror each other.
	 */
	private void create(CommandSender sender, String name, boolean vip) {
		Player p = (Player) sender;
		int x = p.getLocation().getBlockX();
		int y = p.getLocation().getBlockY();
		int z = p.getLocation().getBlockZ();
		char dir = getDirection(p, 0);
		World world = p.getWorld();
		int blockID = fm.standardTableBlockID;
		int blockData = fm.standardTableBlockDataValue;
		int wblockID = fm.standardWallBlockID;
		int wblockData = fm.standardWallBlockDataValue;
		if (vip) {
			blockID = fm.vipTableBlockID;
			blockData = fm.vipTableBlockDataValue;
			wblockID = fm.vipWallBlockID;
			wblockData = fm.vipWallBlockDataValue;
		}
		// Every create starts fresh buffers, so undo can only revert this build; the buffers of
		// any earlier build are lost.
		undoWorld = world.getName();
		undo = new int[128][5];
		undonr = 0;
		back = new int[10][2];
		backnr = 0;
		// For 'S' the box spans x-3 to x+3 and z to z+3 at heights y to y+2, 84 blocks in all,
		// each recorded with recordUndo. 'N' runs z downward, while 'E' and 'W' swap the roles of
		// x and z.
		int x1 = x, y1 = y, z1 = z;
		if (dir == 'S') {
			x1 -= 3;
			for (int i = 0; i < 4; i++) {
				for (int n = 0; n < 7; n++) {
					setBlock(x1, y1, z1, 0, 0, world, true, false);
					setBlock(x1, y1 + 1, z1, 0, 0, world, true, false);
					setBlock(x1, y1 + 2, z1, 0, 0, world, true, false);
					x1++;
				}
				z1++;
				x1 -= 7;
			}
			// The five signs sit in the front row at z, in front of the two table rows at z+1 and
			// z+2, giving the 10 table blocks the setblock help refers to. createSign records each
			// sign position for undo, though these positions were already recorded as cleared.
			for (int i = 0; i < 5; i++) {
				setBlock(x - 2 + i, y, z + 1, blockID, blockData, world, false, false);
				setBlock(x - 2 + i, y, z + 2, blockID, blockData, world, false, false);
				createSign(x - 2 + i, y, z, getDirection(p, 0), world, true);
			}
			// These ten positions behind and beside the wall are saved into back (recordBack) and
			// filled with the wall block while the frames and the sign are placed. Their order
			// sets the back index: 0 is the block behind the card frame, 1 to 7 the row behind the
			// top of the wall, 8 and 9 the two side blocks.
			setBlock(x - 1, y + 1, z + 4, wblockID, wblockData, world, false, true);
			for (int i = 0; i < 7; i++) {
				setBlock(x - 3 + i, y, z + 3, wblockID, wblockData, world, false, false);
				setBlock(x - 3 + i, y + 1, z + 3, wblockID, wblockData, world, false, false);
				setBlock(x - 3 + i, y + 2, z + 3, wblockID, wblockData, world, false, false);
				setBlock(x - 3 + i, y + 2, z + 4, wblockID, wblockData, world, false, true);
			}
			setBlock(x + 4, y + 2, z + 3, wblockID, wblockData, world, false, true);
			setBlock(x - 4, y + 2, z + 3, wblockID, wblockData, world, false, true);
			// createFrame shifts one block toward the player, so this frame hangs in front of the
			// wall block at wall height y+1. The sign beside it goes one row in front of the wall.
			createFrame(x - 1, y + 1, z + 3, p);
			createSign(x + 1, y + 1, z + 2, getDirection(p, 0), world, true);
			for (int i = 0; i < 7; i++) {
				setBlock(x - 3 + i, y + 2, z + 2, 0, 0, world, false, false);
				createFrame(x - 3 + i, y + 2, z + 3, p);
			}
			// The ten temporary blocks are restored from back in the same order they were
			// recorded, with no recording, so the world outside the cleared box ends up as before.
			setBlock(x - 1, y + 1, z + 4, back[0][0], back[0][1], world, false, false);
			for (int i = 0; i < 7; i++) {
				setBlock(x - 3 + i, y + 2, z + 4, back[i + 1][0], back[i + 1][1], world, false, false);
			}
			setBlock(x + 4, y + 2, z + 3, back[8][0], back[8][1], world, false, false);
			setBlock(x - 4, y + 2, z + 3, back[9][0], back[9][1], world, false, false);
			// The door goes into the middle of the wall at x, taking heights y and y+1, so both
			// halves lie inside the cleared box that undo restores.
			placeDoor(true, false, false, x, y, z + 3, dir, world);
		}
		if (dir == 'E') {
			z1 -= 3;
			for (int i = 0; i < 4; i++) {
				for (int n = 0; n < 7; n++) {
					setBlock(x1, y1, z1, 0, 0, world, true, false);
					setBlock(x1, y1 + 1, z1, 0, 0, world, true, false);
					setBlock(x1, y1 + 2, z1, 0, 0, world, true, false);
					z1++;
				}
				x1++;
				z1 -= 7;
			}
			for (int i = 0; i < 5; i++) {
				setBlock(x + 1, y, z - 2 + i, blockID, blockData, world, false, false);
				setBlock(x + 2, y, z - 2 + i, blockID, blockData, world, false, false);
				createSign(x, y, z - 2 + i, getDirection(p, 0), world, true);
			}
			setBlock(x + 4, y + 1, z + 1, wblockID, wblockData, world, false, true);
			for (int i = 0; i < 7; i++) {
				setBlock(x + 3, y, z - 3 + i, wblockID, wblockData, world, false, false);
				setBlock(x + 3, y + 1, z - 3 + i, wblockID, wblockData, world, false, false);
				setBlock(x + 3, y + 2, z - 3 + i, wblockID, wblockData, world, false, false);
				setBlock(x + 4, y + 2, z - 3 + i, wblockID, wblockData, world, false, true);
			}
			setBlock(x + 3, y + 2, z + 4, wblockID, wblockData, world, false, true);
			setBlock(x + 3, y + 2, z - 4, wblockID, wblockData, world, false, true);
			createFrame(x + 3, y + 1, z + 1, p);
			createSign(x + 2, y + 1, z - 1, getDirection(p, 0), world, true);
			for (int i = 0; i < 7; i++) {
				setBlock(x + 2, y + 2, z - 3 + i, 0, 0, world, false, false);
				createFrame(x + 3, y + 2, z - 3 + i, p);
			}
			setBlock(x + 4, y + 1, z + 1, back[0][0], back[0][1], world, false, false);
			for (int i = 0; i < 7; i++) {
				setBlock(x + 4, y + 2, z - 3 + i, back[i + 1][0], back[i + 1][1], world, false, false);
			}
			setBlock(x + 3, y + 2, z + 4, back[8][0], back[8][1], world, false, false);
			setBlock(x + 3, y + 2, z - 4, back[9][0], back[9][1], world, false, false);
			placeDoor(true, false, false, x + 3, y, z, dir, world);
		}
		if (dir == 'N') {
			x1 -= 3;
			for (int i = 0; i < 4; i++) {
				for (int n = 0; n < 7; n++) {
					setBlock(x1, y1, z1, 0, 0, world, true, false);
					setBlock(x1, y1 + 1, z1, 0, 0, world, true, false);
					setBlock(x1, y1 + 2, z1, 0, 0, world, true, false);
					x1++;
				}
				z1--;
				x1 -= 7;
			}
			for (int i = 0; i < 5; i++) {
				setBlock(x + 2 - i, y, z - 1, blockID, blockData, world, false, false);
				setBlock(x + 2 - i, y, z - 2, blockID, blockData, world, false, false);
				createSign(x + 2 - i, y, z, getDirection(p, 0), world, true);
			}
			setBlock(x + 1, y + 1, z - 4, wblockID, wblockData, world, false, true);
			for (int i = 0; i < 7; i++) {
				setBlock(x + 3 - i, y, z - 3, wblockID, wblockData, world, false, false);
				setBlock(x + 3 - i, y + 1, z - 3, wblockID, wblockData, world, false, false);
				setBlock(x + 3 - i, y + 2, z - 3, wblockID, wblockData, world, false, false);
				setBlock(x + 3 - i, y + 2, z - 4, wblockID, wblockData, world, false, true);
			}
			setBlock(x - 4, y + 2, z - 3, wblockID, wblockData, world, false, true);
			setBlock(x + 4, y + 2, z - 3, wblockID, wblockData, world, false, true);
			createFrame(x + 1, y + 1, z - 3, p);
			createSign(x - 1, y + 1, z - 2, getDirection(p, 0), world, true);
			for (int i = 0; i < 7; i++) {
				setBlock(x + 3 - i, y + 2, z - 2, 0, 0, world, false, false);
				createFrame(x + 3 - i, y + 2, z - 3, p);
			}
			setBlock(x + 1, y + 1, z - 4, back[0][0], back[0][1], world, false, false);
			for (int i = 0; i < 7; i++) {
				setBlock(x + 3 - i, y + 2, z - 4, back[i + 1][0], back[i + 1][1], world, false, false);
			}
			setBlock(x - 4, y + 2, z - 3, back[8][0], back[8][1], world, false, false);
			setBlock(x + 4, y + 2, z - 3, back[9][0], back[9][1], world, false, false);
			placeDoor(true, false, false, x, y, z - 3, getDirection(p, 0), world);
		}
		if (dir == 'W') {
			z1 -= 3;
			for (int i = 0; i < 4; i++) {
				for (int n = 0; n < 7; n++) {
					setBlock(x1, y1, z1, 0, 0, world, true, false);
					setBlock(x1, y1 + 1, z1, 0, 0, world, true, false);
					setBlock(x1, y1 + 2, z1, 0, 0, world, true, false);
					z1++;
				}
				x1--;
				z1 -= 7;
			}
			for (int i = 0; i < 5; i++) {
				setBlock(x - 1, y, z + 2 - i, blockID, blockData, world, false, false);
				setBlock(x - 2, y, z + 2 - i, blockID, blockData, world, false, false);
				createSign(x, y, z + 2 - i, getDirection(p, 0), world, true);
			}
			setBlock(x - 4, y + 1, z - 1, wblockID, wblockData, world, false, true);
			for (int i = 0; i < 7; i++) {
				setBlock(x - 3, y, z + 3 - i, wblockID, wblockData, world, false, false);
				setBlock(x - 3, y + 1, z + 3 - i, wblockID, wblockData, world, false, false);
				setBlock(x - 3, y + 2, z + 3 - i, wblockID, wblockData, world, false, false);
				setBlock(x - 4, y + 2, z + 3 - i, wblockID, wblockData, world, false, true);
			}
			setBlock(x - 3, y + 2, z - 4, wblockID, wblockData, world, false, true);
			setBlock(x - 3, y + 2, z + 4, wblockID, wblockData, world, false, true);
			createFrame(x - 3, y + 1, z - 1, p);
			createSign(x - 2, y + 1, z + 1, getDirection(p, 0), world, true);
			for (int i = 0; i < 7; i++) {
				setBlock(x - 2, y + 2, z + 3 - i, 0, 0, world, false, false);
				createFrame(x - 3, y + 2, z + 3 - i, p);
			}
			setBlock(x - 4, y + 1, z - 1, back[0][0], back[0][1], world, false, false);
			for (int i = 0; i < 7; i++) {
				setBlock(x - 4, y + 2, z + 3 - i, back[i + 1][0], back[i + 1][1], world, false, false);
			}
			setBlock(x - 3, y + 2, z - 4, back[8][0], back[8][1], world, false, false);
			setBlock(x - 3, y + 2, z + 4, back[9][0], back[9][1], world, false, false);
			placeDoor(true, false, false, x - 3, y, z, dir, world);
		}
		// Registered only after the blocks and frames exist; fm.lastTable() on the next line then
		// refers to the table just created, and undo later relies on the same position.
		fm.createTable(name, world.getName(), x, y, z, dir, vip);
		fm.saveData(false);
		fm.lastTable().hitframe.setItem(new ItemStack(Material.MAP, 1, (short) getMapData(world.getName(), "--")));
	}

	/**
	 * Maps yaw to a facing. 0 to 44 gives S, 45 to 134 W, 135 to 224 N, 225 to 314 E, and 315 and
	 * up S again. Negative yaw is wrapped first: -90 becomes 270, which gives E. The yaw is cast
	 * to int before the modulo, so 44.9 counts as 44. rotation adds quarter turns, and every call
	 * here passes 0.
	 */
	private char getDirection(Player play, int rotation) {
		int degrees = (int) play.getLocation().getYaw() % 360;
		if (degrees < 0) {
			degrees += 360;
		}
		int direction = 0;
		if (degrees >= 45)
			direction++;
		if (degrees >= 135)
			direction++;
		if (degrees >= 225)
			direction++;
		if (degrees >= 315)
			direction = 0;
		direction += rotation;
		while (direction > 3) {
			direction -= 4;
		}
		switch (direction) {
		case 0:
			return 'S';
		case 1:
			return 'W';
		case 2:
			return 'N';
		case 3:
			return 'E';
		default:
			return 'S';
		}
	}

	/**
	 * Records the block before overwriting it: with recordUndo a full position row goes into undo,
	 * and with recordBack only type and data go into back, whose order alone identifies the
	 * position. Both counters grow without bounds checks, so the 128 and 10 rows allocated in
	 * create cap how much one build may record.
	 */
	private void setBlock(int x, int y, int z, int ID, int data, World world, boolean recordUndo, boolean recordBack) {
		Block block = world.getBlockAt(x, y, z);
		if (recordUndo) {
			undo[undonr][0] = block.getX();
			undo[undonr][1] = block.getY();
			undo[undonr][2] = block.getZ();
			undo[undonr][3] = block.getTypeId();
			undo[undonr][4] = block.getData();
			undonr++;
		}
		if (recordBack) {
			back[backnr][0] = block.getTypeId();
			back[backnr][1] = block.getData();
			backnr++;
		}
		block.setTypeId(ID);
		block.setData((byte) data);
	}

	/**
	 * Removes the last table's villager, frames and hitframe, deletes it from FileManager and
	 * saves. It then replays the undo buffer backwards without recording. Reverse order matters
	 * because some positions are recorded twice. A sign spot is first recorded as cleared, with
	 * its original block, and later as air before the sign. Replaying backwards writes air first
	 * and the original block last.
	 */
	private void undo(World world) {
		fm.lastTable().villager.remove();
		for (int n = 0; n < fm.lastTable().frames.length; n++) {
			if (fm.lastTable().frames[n] != null) {
				fm.lastTable().frames[n].remove();
				fm.lastTable().frames[n] = null;
			}
		}
		fm.lastTable().hitframe.remove();
		fm.lastTable().hitframe = null;
		fm.deleteTable(fm.table.length - 1, false);
		fm.saveData(false);
		for (int i = undonr - 1; i >= 0; i--) {
			setBlock(undo[i][0], undo[i][1], undo[i][2], undo[i][3], undo[i][4], world, false, false);
		}
		undoWorld = "";
		undo = new int[128][5];
	}

	/**
	 * For a table facing S the frame lands at z-1: a wall block at z=13 gets its frame at z=12.
	 * The location is a copy of the player's, with only x, y and z replaced.
	 */
	private void createFrame(int x, int y, int z, Player p) {
		// A hanging entity is spawned in the block in front of the wall block it hangs on.
		char dir = getDirection(p, 0);
		Location loc = p.getLocation();
		loc.setX(x + (dir == 'W' ? 1 : dir == 'E' ? -1 : 0));
		loc.setY(y);
		loc.setZ(z + (dir == 'N' ? 1 : dir == 'S' ? -1 : 0));
		p.getWorld().spawn(loc, ItemFrame.class);
	}

	/**
	 * Uses legacy block IDs: 71 for an iron door, otherwise 64 for a wooden one. The bottom half
	 * takes a facing value from the direction, with S 3, W 0, N 1, E 2 and unknown directions
	 * treated as S, plus 4 when open. The top half takes 8, plus 1 for secondDoor. create always
	 * passes an iron, closed, single door.
	 */
	private void placeDoor(boolean iron, boolean secondDoor, boolean open, int x, int y, int z, char direction, World world) {
		Block bottom = world.getBlockAt(x, y, z);
		Block top = bottom.getRelative(BlockFace.UP);
		int data1 = 8;
		int data2 = 0;
		int ID = 64;
		if (iron) {
			ID = 71;
		}
		if (direction == 'S') {
			data2 = 3;
		} else if (direction == 'W') {
			data2 = 0;
		} else if (direction == 'N') {
			data2 = 1;
		} else if (direction == 'E') {
			data2 = 2;
		} else {
			data2 = 3;
		}
		if (secondDoor) {
			data1 += 1;
		}
		if (open) {
			data2 += 4;
		}
		//Either bottom or top half of the door (the top half has data 8)
		bottom.setTypeId(ID);
		bottom.setData((byte) data2);
		top.setTypeId(ID);
		top.setData((byte) data1);
	}

	/**
	 * Places a wall sign, recording the old block for undo the same way setBlock does. The data
	 * values are S 2, W 5, N 3, E 4, and any other direction is treated as S.
	 */
	private void createSign(int x, int y, int z, char direction, World world, boolean recordUndo) {
		Block block = world.getBlockAt(x, y, z);
		if (recordUndo) {
			undo[undonr][0] = block.getX();
			undo[undonr][1] = block.getY();
			undo[undonr][2] = block.getZ();
			undo[undonr][3] = block.getTypeId();
			undo[undonr][4] = block.getData();
			undonr++;
		}
		byte data = 0;
		if (direction == 'S') {
			data = 2;
		} else if (direction == 'W') {
			data = 5;
		} else if (direction == 'N') {
			data = 3;
		} else if (direction == 'E') {
			data = 4;
		} else {
			data = 2;
		}
		block.setType(Material.WALL_SIGN);
		block.setData(data);
	}

	/**
	 * Deletes the table whose area contains the player. It removes its frames and hitframe, then
	 * sets the same 7 by 4 by 3 box that create cleared to air. No undo rows are written, so this
	 * cannot be reverted, and the original blocks of the site are not restored. The table is then
	 * removed from FileManager, the data saved, and the deletion logged with its name.
	 */
	private void delete(CommandSender sender) {
		Player p = (Player) sender;
		int index = fm.getTableIndex(p.getLocation());
		String name = "";
		if (index >= 0) {
			char direction = fm.table[index].direction;
			int x = fm.table[index].x;
			int y = fm.table[index].y;
			int z = fm.table[index].z;
			World w = p.getWorld();
			name = fm.table[index].name;
			for (int n = 0; n < fm.table[index].frames.length; n++) {
				if (fm.table[index].frames[n] != null) {
					fm.table[index].frames[n].remove();
					fm.table[index].frames[n] = null;
				}
			}
			fm.table[index].hitframe.remove();
			fm.table[index].hitframe = null;
			if (direction == 'S') {
				x -= 3;
				for (int i = 0; i < 4; i++) {
					for (int n = 0; n < 7; n++) {
						setBlock(x, y, z, 0, 0, w, false, false);
						setBlock(x, y + 1, z, 0, 0, w, false, false);
						setBlock(x, y + 2, z, 0, 0, w, false, false);
						x++;
					}
					z++;
					x -= 7;
				}
			}
			if (direction == 'E') {
				z -= 3;
				for (int i = 0; i < 4; i++) {
					for (int n = 0; n < 7; n++) {
						setBlock(x, y, z, 0, 0, w, false, false);
						setBlock(x, y + 1, z, 0, 0, w, false, false);
						setBlock(x, y + 2, z, 0, 0, w, false, false);
						z++;
					}
					x++;
					z -= 7;
				}
			}
			if (direction == 'N') {
				x -= 3;
				for (int i = 0; i < 4; i++) {
					for (int n = 0; n < 7; n++) {
						setBlock(x, y, z, 0, 0, w, false, false);
						setBlock(x, y + 1, z, 0, 0, w, false, false);
						setBlock(x, y + 2, z, 0, 0, w, false, false);
						x++;
					}
					z--;
					x -= 7;
				}
			}
			if (direction == 'W') {
				z -= 3;
				for (int i = 0; i < 4; i++) {
					for (int n = 0; n < 7; n++) {
						setBlock(x, y, z, 0, 0, w, false, false);
						setBlock(x, y + 1, z, 0, 0, w, false, false);
						setBlock(x, y + 2, z, 0, 0, w, false, false);
						z++;
					}
					x--;
					z -= 7;
				}
			}
			// The last table is the one undo removes, so there is nothing left to undo.
			if (index == fm.table.length - 1) {
				undoWorld = "";
			}
			fm.deleteTable(index, false);
			fm.saveData(false);
			sender.sendMessage("Table deleted.");
			getLogger().info("The table named \"" + name + "\" has been deleted.");
		} else {
			sender.sendMessage(ChatColor.RED + "There is no table at your location!");
		}
	}

	/**
	 * Returns the wool data value for a color name, or -1 if unknown. "#-1" as arg2 means no
	 * second word was given. After joining the words, runs of -,.;:_ are removed and the match
	 * ignores case. So "light_blue" and "Light Blue" give 3, "dark gray" gives 7, and "light grey"
	 * gives 8.
	 */
	private int getColor(String color, String arg2) {
		if (arg2.equals("#-1")) {
			arg2 = "";
		}
		color += arg2;
		color = color.replaceAll("[-,.;:_]+", "");
		if (color.equalsIgnoreCase("white")) {
			return 0;
		} else if (color.equalsIgnoreCase("orange")) {
			return 1;
		} else if (color.equalsIgnoreCase("magenta")) {
			return 2;
		} else if (color.equalsIgnoreCase("lightblue")) {
			return 3;
		} else if (color.equalsIgnoreCase("yellow")) {
			return 4;
		} else if (color.equalsIgnoreCase("lime")) {
			return 5;
		} else if (color.equalsIgnoreCase("pink")) {
			return 6;
		} else if (color.equalsIgnoreCase("gray") || color.equalsIgnoreCase("grey") || color.equalsIgnoreCase("darkgray")
				|| color.equalsIgnoreCase("darkgrey")) {
			return 7;
		} else if (color.equalsIgnoreCase("lightgray") || color.equalsIgnoreCase("lightgrey")) {
			return 8;
		} else if (color.equalsIgnoreCase("cyan")) {
			return 9;
		} else if (color.equalsIgnoreCase("purple")) {
			return 10;
		} else if (color.equalsIgnoreCase("blue") || color.equalsIgnoreCase("darkblue")) {
			return 11;
		} else if (color.equalsIgnoreCase("brown")) {
			return 12;
		} else if (color.equalsIgnoreCase("green") || color.equalsIgnoreCase("darkgreen")) {
			return 13;
		} else if (color.equalsIgnoreCase("red")) {
			return 14;
		} else if (color.equalsIgnoreCase("black")) {
			return 15;
		} else {
			return -1;
		}
	}

	/**
	 * Calls a public method of this class by name through reflection. The method is named by
	 * args[2] and must take one String. The argument is the player's name followed by args[3]
	 * onward, separated by spaces. Example: args {"debug", "x", "changeMoney", "-5"} calls
	 * changeMoney with the player's name and "-5". Lookup and call errors are printed as stack
	 * traces, and a null result, which includes every void method, sends nothing.
	 */
	public void debug(Player p, String[] args) {
		if (args.length < 3) {
			p.sendMessage(ChatColor.RED + "Type \"bj debug info\" to see Blackjack info.");
			return;
		}
		String arg = p.getName();
		for (int i = 3; i < args.length; i++) {
			arg += " " + args[i];
		}
		Object result = null;
		try {
			Method m = getClass().getMethod(args[2], arg.getClass()); //Method from string
			result = m.invoke(this, arg); //Call the method with arg
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}
		if (result != null) {
			p.sendMessage("Returned: " + result.toString());
		}
	}

	/**
	 * Fails when the Vault plugin is absent or no economy provider is registered with the services
	 * manager; otherwise it stores the provider in econ.
	 */
	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return getEcon() != null;
	}

	/**
	 * Deletes the table in the player's area without removing its frames here. It turns off the
	 * villager's immortality through the listener, deletes the table with the true flag and saves.
	 * It then clears the 7 by 4 by 3 box as delete does. Removing the table from FileManager comes
	 * before the block work, so the table is gone from the data even if a later step fails.
	 */
	private void forcedelete(CommandSender sender) {
		Player p = (Player) sender;
		int index = fm.getTableIndex(p.getLocation());
		if (index >= 0) {
			char direction = fm.table[index].direction;
			int x = fm.table[index].x;
			int y = fm.table[index].y;
			int z = fm.table[index].z;
			World w = p.getWorld();
			pl.immortal(false, fm.table[index].villager);
			// The last table is the one undo removes, so there is nothing left to undo.
			if (index == fm.table.length - 1) {
				undoWorld = "";
			}
			fm.deleteTable(index, true);
			fm.saveData(false);
			if (direction == 'S') {
				x -= 3;
				for (int i = 0; i < 4; i++) {
					for (int n = 0; n < 7; n++) {
						setBlock(x, y, z, 0, 0, w, false, false);
						setBlock(x, y + 1, z, 0, 0, w, false, false);
						setBlock(x, y + 2, z, 0, 0, w, false, false);
						x++;
					}
					z++;
					x -= 7;
				}
			}
			if (direction == 'E') {
				z -= 3;
				for (int i = 0; i < 4; i++) {
					for (int n = 0; n < 7; n++) {
						setBlock(x, y, z, 0, 0, w, false, false);
						setBlock(x, y + 1, z, 0, 0, w, false, false);
						setBlock(x, y + 2, z, 0, 0, w, false, false);
						z++;
					}
					x++;
					z -= 7;
				}
			}
			if (direction == 'N') {
				x -= 3;
				for (int i = 0; i < 4; i++) {
					for (int n = 0; n < 7; n++) {
						setBlock(x, y, z, 0, 0, w, false, false);
						setBlock(x, y + 1, z, 0, 0, w, false, false);
						setBlock(x, y + 2, z, 0, 0, w, false, false);
						x++;
					}
					z--;
					x -= 7;
				}
			}
			if (direction == 'W') {
				z -= 3;
				for (int i = 0; i < 4; i++) {
					for (int n = 0; n < 7; n++) {
						setBlock(x, y, z, 0, 0, w, false, false);
						setBlock(x, y + 1, z, 0, 0, w, false, false);
						setBlock(x, y + 2, z, 0, 0, w, false, false);
						z++;
					}
					x--;
					z -= 7;
				}
			}
			sender.sendMessage("Table deleted.");
		} else {
			sender.sendMessage(ChatColor.RED + "There is no table at your location!");
		}
	}

	/**
	 * Builds the card codes once: index 0 is "--", the card back. Then come four blocks of 13 in
	 * the suit order C, D, H, S, each ordered A, K, Q, J, T, 9 down to 2. So "CA" is 1, "DA" 14,
	 * "HA" 27 and "S2" 52, for 53 entries in all.
	 */
	private String[] getGenerate() {
		if (generate == null) {
			generate = new String[53];
			generate[0] = "--";
			int position = 1;
			String letter = "";
			for (int n = 1; n <= 4; n++) {
				switch (n) {
				case 1:
					letter = "C";
					break;
				case 2:
					letter = "D";
					break;
				case 3:
					letter = "H";
					break;
				case 4:
					letter = "S";
					break;
				default:
					break;
				}
				generate[position] = letter + "A";
				position++;
				generate[position] = letter + "K";
				position++;
				generate[position] = letter + "Q";
				position++;
				generate[position] = letter + "J";
				position++;
				generate[position] = letter + "T";
				position++;
				for (int i = 9; i > 1; i--) {
					generate[position] = letter + String.valueOf(i);
					position++;
				}
			}
		}
		return generate;
	}

	/**
	 * Turns a code such as "10" written out ("H10") into "HT" first, then searches
	 * case-insensitively, so "ha" finds "HA" at 27. A code that matches nothing returns 0, the
	 * card back.
	 */
	private int getIndex(String card) {
		if (card.substring(1).equals("10")) {
			card = card.substring(0, 1) + "T";
		}
		for (int i = 0; i < getGenerate().length; i++) {
			if (getGenerate()[i].equalsIgnoreCase(card)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Example: a world whose first map ID is 200 maps "HA" (index 27) to 227 and the back "--" to
	 * 200.
	 */
	public int getMapData(String worldname, String card) {
		return getIndex(card) + fm.getStartnr(worldname);
	}

	/**
	 * Expects "name amount". An amount that fails isDouble counts as 0, so nothing changes and the
	 * result is true. A negative amount is withdrawn only if the balance covers it: a balance of
	 * 50 with "-80" returns false, while "-30" withdraws 30. A missing amount part makes args[1]
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public boolean changeMoney(String arg) {
		String[] args = arg.split(" ");
		double amount = 0;
		if (isDouble(args[1])) {
			amount = Double.parseDouble(args[1]);
		}
		if (getEcon().getBalance(args[0]) < amount * -1) {
			return false;
		}
		if (amount >= 0) {
			getEcon().depositPlayer(args[0], amount);
		} else {
			getEcon().withdrawPlayer(args[0], amount * -1);
		}
		return true;
	}

	/**
	 * Expects "name id [count [data]]" with legacy numeric item IDs; the count defaults to 1. The
	 * player is looked up by name among online players, and the parts are parsed with the Integer
	 * and Short parsers.
	 */
	public void giveItem(String arg) {
		String[] args = arg.split(" ");
		Player p = getServer().getPlayer(args[0]);
		if (args.length < 3) {
			p.getInventory().addItem(new ItemStack(Integer.parseInt(args[1]), 1));
		} else if (args.length < 4) {
			p.getInventory().addItem(new ItemStack(Integer.parseInt(args[1]), Integer.parseInt(args[2])));
		} else {
			p.getInventory().addItem(new ItemStack(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Short.parseShort(args[3])));
		}
	}

	public static Economy getEcon() {
		return econ;
	}

	/**
	 * Re-reads the config and the VIP list. The inventory manager is rebuilt only when the
	 * emptyInv setting changed during the reload, so an unchanged setting keeps the current
	 * manager.
	 */
	private void reload() {
		saveDefaultConfig();
		boolean emptyInvOld = fm.emptyInv;
		fm.loadConfig(false);
		fm.loadVIPs();
		if (emptyInvOld != fm.emptyInv) {
			fm.reloadInvManager();
		}
	}

	/**
	 * A numeric argument is first turned into "Table" plus the number, once: "3" becomes "Table3".
	 * The recursive flag makes that call skip the conversion, so a table literally named "3" can
	 * only be reached by a non-numeric route. The permission is checked only after this, and
	 * tables that are not enabled are refused.
	 */
	private void teleport(CommandSender sender, String args, boolean recursive) {
		Player p = (Player) sender;
		if (!recursive && isInteger(args)) {
			teleport(sender, "Table" + args, true);
			return;
		}
		if (p.hasPermission("blackjack.teleport")) {
			int index = fm.getTableIndex(args);
			if (index >= 0) {
				if (!fm.table[index].enabled) {
					sender.sendMessage(ChatColor.RED + "This table isn't available!");
					return;
				}
				p.teleport(fm.table[index].getLocation());
				sender.sendMessage("You were teleported to " + fm.table[index].name + ".");
			} else {
				sender.sendMessage(ChatColor.RED + "No such command or table!");
			}
		} else {
			sender.sendMessage(ChatColor.RED + "You don't have permission to teleport to a table!");
		}
	}

	/**
	 * The test point is one block up from the player's block and one block ahead in the facing
	 * direction: a player at (10, 64, 20) facing S gives (10, 65, 21). It hits a table in the same
	 * world when each axis distance to the table's stored coordinates is within a box. The box
	 * depends on both orientations: a new S/N table against an S/N table allows 6 in x, 3 in y and
	 * 4 in z. E/W against E/W allows 4, 3 and 6, and mixed pairs allow 5, 3 and 5.
	 */
	private boolean overlap(CommandSender sender) {
		Player p = (Player) sender;
		int x = p.getLocation().getBlockX();
		int y = p.getLocation().getBlockY() + 1;
		int z = p.getLocation().getBlockZ();
		char dir = getDirection(p, 0);
		String wname = p.getWorld().getName();
		if (dir == 'S') {
			z++;
		}
		if (dir == 'N') {
			z--;
		}
		if (dir == 'E') {
			x++;
		}
		if (dir == 'W') {
			x--;
		}
		int[] c = null;
		if (dir == 'S' || dir == 'N') {
			for (int i = 0; i < fm.table.length; i++) {
				c = fm.table[i].getCoordinates();
				if ((fm.table[i].direction == 'S' || fm.table[i].direction == 'N') && wname.equals(fm.table[i].worldname)
						&& (x >= c[0] - 6 && x <= c[0] + 6) && (y >= c[1] - 3 && y <= c[1] + 3) && (z >= c[2] - 4 && z <= c[2] + 4)) {
					return true;
				}
				if ((fm.table[i].direction == 'E' || fm.table[i].direction == 'W') && wname.equals(fm.table[i].worldname)
						&& (x >= c[0] - 5 && x <= c[0] + 5) && (y >= c[1] - 3 && y <= c[1] + 3) && (z >= c[2] - 5 && z <= c[2] + 5)) {
					return true;
				}
			}
		}
		if (dir == 'E' || dir == 'W') {
			for (int i = 0; i < fm.table.length; i++) {
				c = fm.table[i].getCoordinates();
				if ((fm.table[i].direction == 'E' || fm.table[i].direction == 'W') && wname.equals(fm.table[i].worldname)
						&& (x >= c[0] - 4 && x <= c[0] + 4) && (y >= c[1] - 3 && y <= c[1] + 3) && (z >= c[2] - 6 && z <= c[2] + 6)) {
					return true;
				}
				if ((fm.table[i].direction == 'S' || fm.table[i].direction == 'N') && wname.equals(fm.table[i].worldname)
						&& (x >= c[0] - 5 && x <= c[0] + 5) && (y >= c[1] - 3 && y <= c[1] + 3) && (z >= c[2] - 5 && z <= c[2] + 5)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks the player up by name and sends the plugin version, the table count and fm.players.
	 */
	public void info(String player) {
		CommandSender sender = getServer().getPlayer(player);
		sender.sendMessage(ChatColor.DARK_GREEN + "" + ChatColor.BOLD + "Blackjack info:");
		sender.sendMessage(ChatColor.GREEN + " - Plugin version: " + version);
		sender.sendMessage(ChatColor.GREEN + " - Tables: " + fm.table.length);
		sender.sendMessage(ChatColor.GREEN + " - Currently playing players: " + fm.players);
	}

	/**
	 * A null sender means the console and gets the console command list in the log. Players get
	 * one of four pages, and any other page number sends nothing.
	 */
	private void help(CommandSender sender, int page) {
		if (sender == null) {
			getLogger().info("Console Commands:");
			getLogger().info("/bj help - Display all Blackjack commands. (Alias: 'h','?')");
			getLogger().info("/bj reload - Reloads the config and the VIP list.");
			getLogger().info("/bj restoreall - Restores all player inventories after a server crash.");
			getLogger().info("/bj viplist - Displays the VIP list. (Alias: 'vip','vips')");
			getLogger().info("/bj isvip [Player] - Checks if a player is VIP.");
			getLogger().info("/bj addvip [Player] - Puts the player on the VIP list.");
			getLogger().info("/bj removevip [Player] - Removes the player from the VIP list. (Alias: 'remvip','deletevip','delvip')");
			getLogger().info("/bj togglevip [Tablename] - Add/Remove VIP status to/from the table. (Alias: 'toggle','viptoggle')");
			return;
		}
		if (page == 1) {
			sender.sendMessage(ChatColor.DARK_GREEN + "" + ChatColor.BOLD + "Blackjack Help - 1: How to play blackjack");
			sender.sendMessage(ChatColor.GREEN + "- Right-click on a free sign with 'New Game' to join the table " + "with the minimum stake.");
			sender.sendMessage(ChatColor.GREEN + "- Right-click on the face-down card next to the dealer to " + "draw a card.");
			sender.sendMessage(ChatColor.GREEN + "- If you don't want any more cards, right-click on a block of " + "the table.");
			sender.sendMessage(ChatColor.GREEN + "- After all players are finished, the dealer draws his cards and " + "the round ends.");
			sender.sendMessage(ChatColor.GREEN + "- To join the new round right-click on your sign again.");
			sender.sendMessage("Type '/bj help 2' to see player commands or '/bj help 3/4' to see admin commands.");
		}
		if (page == 2) {
			sender.sendMessage(ChatColor.DARK_GREEN + "" + ChatColor.BOLD + "Blackjack Help - 2: Player commands");
			sender.sendMessage("/bj help ([page]) " + ChatColor.GREEN + " Opens the Blackjack help on the specified page. (Alias: 'h', '?')");
			sender.sendMessage("/bj join " + ChatColor.GREEN + "Teleports you to the first table with a free seat. (Alias: 'j')");
			sender.sendMessage("/bj teleport [tablenr or tablename] " + ChatColor.GREEN
					+ "Teleports you to the specified table. (Alias: 'tp', 't' or type '/bj [tablename or tablenr]')");
			sender.sendMessage("/bj stake [stake] "
					+ ChatColor.GREEN
					+ "Changes your stake for the next round. You can see your stake in the second line of your sign. (Alias: 'setstake')");
			sender.sendMessage("/bj viplist  " + ChatColor.GREEN + "Displays the VIP list. (Alias: 'vip', 'vips')");
			sender.sendMessage("/bj isvip [player] " + ChatColor.GREEN + "Checks if a player is VIP.");
			sender.sendMessage("Type '/bj help 1' to read how to play or '/bj help 3/4' to see admin commands.");
		}
		if (page == 3) {
			sender.sendMessage(ChatColor.DARK_GREEN + "" + ChatColor.BOLD + "Blackjack Help - 3: Admin commands");
			sender.sendMessage("/bj reload " + ChatColor.GREEN + "Reloads the config and the VIP list.");
			sender.sendMessage("/bj cleardata " + ChatColor.GREEN + "Deletes the data.yml containing all tables.");
			sender.sendMessage("/bj setup " + ChatColor.GREEN + "Generates the cards when you use the plugin for the first time.");
			sender.sendMessage("/bj create " + ChatColor.GREEN + "Creates a new table named 'Table<nr>'.");
			sender.sendMessage("/bj create [name] " + ChatColor.GREEN + "Creates a new table with the specified name.");
			sender.sendMessage("/bj createvip ([name]) " + ChatColor.GREEN
					+ "Creates a new VIP table named 'Table<nr>' or with the specified name. (Alias: 'vipcreate', 'viptable')");
			sender.sendMessage("/bj undo " + ChatColor.GREEN + "Undo creating the last table. (Restores all blocks.)");
			sender.sendMessage("/bj delete " + ChatColor.GREEN + "Deletes the table in front of you. (Alias: 'del','remove','rem')");
			sender.sendMessage("/bj forcedelete " + ChatColor.GREEN
					+ "Forces the deletion of the table in front of you. (If the table is corrupted and the normal deletion fails.)");
			sender.sendMessage("/bj togglevip ([Tablename]) " + ChatColor.GREEN
					+ "Add/Remove VIP status to/from the table you're standing or the table with the specified name. (Alias: 'toggle', 'viptoggle')");
			sender.sendMessage("Type '/bj help 4' for the next page.");
		}
		if (page == 4) {
			sender.sendMessage(ChatColor.DARK_GREEN + "" + ChatColor.BOLD + "Blackjack Help - 4: Admin commands");
			sender.sendMessage("/bj setlimit [limit] " + ChatColor.GREEN + "Sets the table limit. Set it to 0 for no limit. (Alias: 'setmaximum')");
			sender.sendMessage("/bj setminimum [limit] " + ChatColor.GREEN
					+ "Sets the table minimum to the specified value and the table limit to <limit*multiplier>.");
			sender.sendMessage("/bj color [colorname or colorID] " + ChatColor.GREEN
					+ "Colors the table you're standing. The colorIDs are the data values of wool blocks. (Alias: 'setcolor')");
			sender.sendMessage("/bj setblock [ID] ([data]) " + ChatColor.GREEN
					+ "Sets the ten blocks of the table to the specified block. You can separate ID and data with a ':'.");
			sender.sendMessage("/bj setwall [ID] ([data]) " + ChatColor.GREEN
					+ "Sets the wall behind the table to the specified block. You can separate ID and data with a ':'.");
			sender.sendMessage("/bj addvip [Player] " + ChatColor.GREEN + "Puts the player on the VIP list.");
			sender.sendMessage("/bj removevip [Player] " + ChatColor.GREEN + "Removes the player from the VIP list. (Alias: 'remvip', 'deletevip', 'delvip')");
			sender.sendMessage("/bj invclear " + ChatColor.GREEN + "Clears your inventory.");
			sender.sendMessage("/bj getcard [card] ([count]) " + ChatColor.GREEN
					+ "Gives you the the specified card. Only use the first letters from the card. E.g. 'HA'(Heart Ace) or 'D8'(Diamond 8)");
			sender.sendMessage("/bj restoreall " + ChatColor.GREEN + "Restores all player inventories after a crash.");
		}
	}

	/**
	 * Keeps the first dot and joins the remaining parts after it, so "1.2.3" becomes 1.23 and
	 * "2.10" becomes 2.1. "2" becomes "2.", which parses as 2.0.
	 */
	public double getVersion() {
		String[] split = getDescription().getVersion().split("[.]");
		String result = split[0] + ".";
		for (int i = 1; i < split.length; i++) {
			result += split[i];
		}
		return Double.parseDouble(result);
	}

}
