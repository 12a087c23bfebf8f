/*
 * Keeps the blackjack plugin's persistent state and settings and looks up its tables. Settings are
 * read line by line from config.yml. World start numbers and table layouts go to and from
 * data.yml, VIP names to viplist.yml, and names of players with stored inventories to
 * inventories/data.yml. The shared `table` array is replaced by a new copy whenever a table is
 * created or deleted, and the one-second timer reads that field on each run, so it always ticks
 * the current set. Call loadConfig before readData, because readData builds tables with
 * standardTableMaximumMultiplier. update and needsUpdate compare the running version with the one
 * reported by Update and can download a new jar.
 */
package am.progr.schmailzl.Blackjack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class FileManager {
		
	public String[] worlds; //The array in which all worlds with a blackjack table for every index will get saved.
	public int[] startNr; //The map ID of the first card in each world, at the same index as in "worlds".
	
	private String folder; //The folder where the plugin should save all the config files etc.
	private JavaPlugin pl; //The plugin itself.
	private Listeners listener; //The listener which listens for every event.
	public Runnable timer; //The timer that controls every blackjack-table. 
	private BukkitTask timerTask; //Runs the timer once a second on the server thread; null until it is started.
	
	private double version; //The version of the plugin loaded currently
	private double versionNew; //The version of the plugin online
	public double configversion; //The version of the config.yml
	public double dataversion; //The version of the data.yml
	
	public double standardTableMinimum; //The minimum of the tables.
	public double standardTableMaximumMultiplier; //The maximum of the table is standardTableMinimum * standardTableMaximumMultiplier.
	public int standardTableBlockID; //The Block from which the Tables are built. (The ID)
	public int standardTableBlockDataValue; //The Block from which the Tables are built. (The Data Value)
	public int standardWallBlockID; //The Block from which the back walls of the tables are built. (The ID)
	public int standardWallBlockDataValue; //The Block from which the back walls of the tables are built. (The Data Value)
	public int autostay; //When a player has autostay
	public int vipTableBlockID; //The Block from which the VIP-tables are built. (The ID)
	public int vipTableBlockDataValue; //The Block from which the VIP-tables are built. (The Data Value)
	public int vipWallBlockID; //The Block from which the back walls of the VIP-tables are built. (The ID)
	public int vipWallBlockDataValue; //The Block from which the back walls of the VIP-tables are built. (The Data Value)
	public boolean emptyInv; //True, if a player's inventory should get emptied.
	/**
	 * Only consulted by update(): when false, an available update is just reported, not
	 * downloaded.
	 */
	public boolean autoUpdate;
	/**
	 * When false, update() returns at once without contacting the update source.
	 */
	public boolean checkUpdates;
	public boolean enableVIPlist; //True, if that VIPlist should be useable
	public Table[] table; //The array of all Blackjack-tables. 
	public String locale; //The locale of the messages.
	
	private Economy econ; //The Vault economy	
	public ArrayList<String> inventories; //The ArrayList of every player that is playing Blackjack.
	public ArrayList<String> vips; //The ArrayList of every player that is in the VIPlist.
	
	public int players; //The current amount of players.
	/**
	 * Set to null by loadConfig when emptyInv is true, otherwise to a fresh InventoryManager;
	 * reloadInvManager copies it into every table's game.
	 */
	public InventoryManager invManager;
	private Update update;
	
	//Initiates a new instance of FileManager.
	public FileManager(String datafolder, JavaPlugin plugin, Listeners listeners, Economy economy, double pluginVersion) {
		
		folder = datafolder;
		pl = plugin;
		listener = listeners;
		econ = economy;
		version = pluginVersion;
		inventories = new ArrayList<String>();
		vips = new ArrayList<String>();
		// The runnable reads the `table` field each time it runs, so arrays replaced later by
		// createTable or deleteTable are picked up without rescheduling.
		timer = new Runnable() {
			public void run() {
				for (int i = 0; i < table.length; i++)
					table[i].tick();
			}
		};
	}
	
	//Saves the important data of the plugin into "data.yml".
	public void saveData(boolean standard) {
		
		// With standard false, the layout written here is exactly what readData reads back:
		// header, version, world count, one name/start-number pair per world, a title line, table
		// count, eleven lines per table, then "End".
		File f = new File(folder + "/data.yml");
		try {
			FileWriter fw = new FileWriter(f);
			if (!standard) {
				String s;
				// getVersion(double) turns the stored double back into a dotted string, e.g. 1.23
				// becomes "1.2.3".
				s = "Do not change ANYTHING in this file! It contains important data for the Plugin!\nversion: " + getVersion(version);
				s += "\n" + worlds.length;
				for (int i = 0; i < worlds.length; i++)
					s += "\n" + worlds[i] + "\n" + startNr[i];
				s += "\nTables:\n" + table.length;
				for (int i = 0; i < table.length; i++) {
					double tableLimit = table[i].limit;
					// A limit of exactly 1e22 is written as 0, so any other value is saved
					// unchanged.
					if (tableLimit == 1e22)
						tableLimit = 0;
					s += "\n" + table[i].name + "\n" + table[i].worldname + "\n" + table[i].direction + "\n" + table[i].x + "\n" + table[i].y + "\n" + table[i].z + "\n" + table[i].minimum + "\n" + tableLimit + "\n" + table[i].wallID + "\n" + table[i].wallData + "\n" + table[i].vip;
				}
				s += "\nEnd";
				fw.write(s);
			}
			else
				fw.write("Do not change ANYTHING of this file! It contains important data for the Plugin!\nversion: " + getVersion(version) + "\n0\nTables\n0\nEnd");
			fw.flush();
			fw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//<- data.yml
	public void readData() {
		
		//Opens the file, which is closed at the end of the try.
		try (BufferedReader br = new BufferedReader(new FileReader(folder + "/data.yml"))) {
			br.readLine(); //Ignores the first line
			String line = br.readLine(); //Saves the second line in "line"
			// Spaces are removed so "version: 1.2.3" becomes "version:1.2.3", and the first eight
			// characters ("version:") are then cut off, leaving "1.2.3".
			line = line.replaceAll("[ ]", "");
			line = line.substring(8);
			dataversion = getVersion(line);
			
			int worldnr = Integer.parseInt(br.readLine());
			worlds = new String[worldnr];
			startNr = new int[worldnr];
			
			for (int i = 0; i < worldnr; i++) {
				
				worlds[i] = br.readLine(); //Sets the value to the corresponding values.
				startNr[i] = Integer.parseInt(br.readLine());
			}
			br.readLine(); //Ignoring titles
			int tablenr = Integer.parseInt(br.readLine());
			table = new Table[tablenr];
			// This local list shadows the `worlds` field; only the Table constructor receives it.
			List<World> worlds = pl.getServer().getWorlds(); //Saves all worlds in "worlds"
			
			for (int i = 0; i < tablenr; i++) {
				
				//Sets the table values to the corresponding values.
				table[i] = new Table(worlds, econ, this, br.readLine(), br.readLine(), br.readLine().charAt(0), Integer.parseInt(br.readLine()), Integer.parseInt(br.readLine()), Integer.parseInt(br.readLine()), pl, listener, Double.parseDouble(br.readLine()), Double.parseDouble(br.readLine()), standardTableMaximumMultiplier, Integer.parseInt(br.readLine()), Integer.parseInt(br.readLine()), "true".equalsIgnoreCase(br.readLine()));
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// Only started when at least one table was loaded; otherwise startTimer is left for later
		// callers.
		if (table.length > 0) //If there are tables, the one-second-timer gets started.
			startTimer();
	}
	
	//Starts the one-second timer, unless it runs already.
	public void startTimer() {
		// The null check prevents a second scheduler task. The task starts after 20 ticks and
		// repeats every 20 ticks.
		if (timerTask == null)
			timerTask = pl.getServer().getScheduler().runTaskTimer(pl, timer, 20, 20);
	}
	
	//--------->
	
	public boolean hasSetup(String worldname) {
		
		// World names are compared case-sensitively against the names loaded by readData.
		for (int i = 0; i < worlds.length; i++)
			if (worldname.equals(worlds[i]))
				return true;
		return false;
	}
	
	//<- config.yml
	public void loadConfig(boolean updated) {
		
		String s;
		// The two table block IDs start at -1 so a missing key stays -1. isSolid(-1) is true, and
		// the ">= 0" tests below skip the same-block check. The wall IDs are not reset, so a
		// missing wall key keeps its previous value, which on first load is the int default 0 and
		// is then replaced by the fallback below.
		standardTableBlockID = -1;
		vipTableBlockID = -1;
		try (BufferedReader br = new BufferedReader(new FileReader(folder + "/config.yml"))) { //Opens the config
			String line = br.readLine();
			int linenr = 1;
			// Leading blank and '#' lines are skipped, and linenr counts them so it always matches
			// the physical line of `line` for replaceLine.
			while (line != null && ("".equals(line) || line.charAt(0) == '#')) {
				line = br.readLine();
				linenr++;
			}
			while (line != null) {
				// Spaces, quotes and tabs are removed before matching, so `locale: "en"` becomes
				// "locale:en" and the key prefix can be cut with substring.
				line = line.replaceAll("[ \"'\t]", "");
				s = "version:";
				if (line.contains(s)) {
					// In the update pass, the version line is rewritten to the running version and
					// the whole config is re-read with updated false. That pass finds
					// configversion equal to version and does not call updateConfig again.
					if (updated) {
						replaceLine(linenr, "version: " + getVersion(version));
						br.close();
						loadConfig(false);
						return;
					}
					line = line.substring(s.length());
					configversion = getVersion(line);
				}
				s = "standardTableMinimum:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					// A decimal comma is accepted: "2,5" becomes "2.5".
					line = line.replaceAll("[,]", ".");
					standardTableMinimum = Double.parseDouble(line);
				}
				s = "standardTableMaximumMultiplier:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					line = line.replaceAll("[,]", ".");
					standardTableMaximumMultiplier = Double.parseDouble(line);
				}
				s = "standardTableBlockID:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					standardTableBlockID = Integer.parseInt(line);
				}
				s = "standardTableBlockDataValue:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					standardTableBlockDataValue = Integer.parseInt(line);
				}
				s = "checkUpdates:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					// checkUpdates, autoUpdate and emptyInv are true for any value except "false",
					// while enableVIPlist below is true only for "true".
					checkUpdates = !line.equalsIgnoreCase("false");
				}
				s = "autoUpdate:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					autoUpdate = !line.equalsIgnoreCase("false");
				}
				s = "emptyInv:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					emptyInv = !line.equalsIgnoreCase("false");
				}
				s = "locale:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					locale = line;
				}
				s = "autostay:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					// The value is rounded, and negatives other than -1 are made positive: -2.6
					// rounds to -3 and becomes 3, while -1 is kept.
					autostay = (int) Math.round(Double.parseDouble(line));
					if (autostay != -1)
						autostay = Math.abs(autostay);
				}
				s = "standardWallBlockID:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					standardWallBlockID = Integer.parseInt(line);
				}
				s = "standardWallBlockDataValue:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					standardWallBlockDataValue = Integer.parseInt(line);
				}
				s = "vipTableBlockID:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					vipTableBlockID = Integer.parseInt(line);
				}
				s = "vipTableBlockDataValue:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					vipTableBlockDataValue = Integer.parseInt(line);
				}
				s = "vipWallBlockID:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					vipWallBlockID = Integer.parseInt(line);
				}
				s = "vipWallBlockDataValue:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					vipWallBlockDataValue = Integer.parseInt(line);
				}
				s = "enableVIPlist:";
				if (line.contains(s)) {
					line = line.substring(s.length());
					enableVIPlist = "true".equalsIgnoreCase(line);
				}
				// This runs for every non-comment line, so after the loop invManager matches the
				// final emptyInv value.
				if (emptyInv)
					invManager = null;
				else
					invManager = new InventoryManager(pl);
				line = br.readLine();
				while (line != null && ("".equals(line) || line.charAt(0) == '#')) {
					line = br.readLine();
					linenr++;
				}
				// Counts the line read at the top of this pass; the inner loop above already
				// counted any skipped lines.
				linenr++;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		loadVIPs();
		// Only the first, non-update pass can trigger updateConfig, which ends by calling
		// loadConfig(true).
		if (!updated && configversion < version) {
			updateConfig();
			pl.getLogger().info("The config has been updated.");
		}
		
		// Each invalid block falls back to fixed default ID and data values and is logged as
		// severe.
		if (!isSolid(standardTableBlockID)) {
			pl.getLogger().severe("Your standardTableBlock isn't solid! Using default settings.");
			standardTableBlockID = 35;
			standardTableBlockDataValue = 14;
		}
		if (!isSolid(standardWallBlockID)) {
			pl.getLogger().severe("Your standardWallBlock isn't solid! Using default settings.");
			standardWallBlockID = 20;
			standardWallBlockDataValue = 0;
		}
		if (!isSolid(vipTableBlockID)) {
			pl.getLogger().severe("Your vipTableBlock isn't solid! Using default settings.");
			vipTableBlockID = 35;
			vipTableBlockDataValue = 11;
		}
		if (!isSolid(vipWallBlockID)) {
			pl.getLogger().severe("Your vipWallBlock isn't solid! Using default settings.");
			vipWallBlockID = 95;
			vipWallBlockDataValue = 15;
		}
		// When the table and wall blocks are identical, the wall switches between ID 20 and ID 95
		// with data 0, whichever differs from its current ID.
		if (standardTableBlockID >= 0 && standardTableBlockID == standardWallBlockID && standardTableBlockDataValue == standardWallBlockDataValue) {
			pl.getLogger().severe("You can't use the same block for the table and the wall! Using default settings.");
			standardWallBlockDataValue = 0;
			if (standardWallBlockID == 20)
				standardWallBlockID = 95;
			else
				standardWallBlockID = 20;
		}
		if (vipTableBlockID >= 0 && vipTableBlockID == vipWallBlockID && vipTableBlockDataValue == vipWallBlockDataValue) {
			pl.getLogger().severe("You can't use the same block for the table and the wall! Using default settings.");
			// The VIP wall switches between 95:15 and 20:0 so that it differs from the table
			// block.
			if (vipWallBlockID == 95 && vipWallBlockDataValue == 15) {
				vipWallBlockID = 20;
				vipWallBlockDataValue = 0;
			}
			else {
				vipWallBlockID = 95;
				vipWallBlockDataValue = 15;
			}
		}
	}
	
	private void updateConfig() {
		
		// Configs newer than 1.1 need no new keys; loadConfig(true) only rewrites their version
		// line.
		if (configversion > 1.1) {
			loadConfig(true);
			return;
		}
		String s = "\n#---- Automatically updated config to version " + version + ". ----";
		// Versions below 1.1 get the wall, VIP table and VIP list keys appended with their
		// defaults and comments. A version of exactly 1.1 only gets the header comment.
		if (configversion < 1.1) {
			s += "\n#ID and the Data Value of the block from which the wall behind the table is built. Default: Glass => 20:0";
			s += "\n#Don't use the same block for the wall and the table!";
			s += "\nstandardWallBlockID: 20\nstandardWallBlockDataValue: 0";
			s += "\n#ID and the Data Value of the block from which the VIP-tables are built. Default: Blue Wool => 35:11";
			s += "\nvipTableBlockID: 35\nvipTableBlockDataValue: 11";
			s += "\n#ID and the Data Value of the block from which the walls behind the VIP-tables are built. Default: Black Glass => 95:15";
			s += "\n#Don't use the same block for the wall and the table!";
			s += "\nvipWallBlockID: 95\nvipWallBlockDataValue: 15";
			s += "\n#Players written in viplist.yml are able to play at VIP-tables without the permission \"blackjack.vip\".";
			s += "\nenableVIPlist: true";
		}
		File f = new File(folder + "/config.yml");
		try {
			// The FileWriter opens in append mode, so existing settings stay in place and the new
			// keys follow them.
			FileWriter fw = new FileWriter(f, true);
			fw.write(s);
			fw.flush();
			fw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		loadConfig(true);
	}
	//--------->
	
	public int getIndex(String worldname) {
		
		// Returns the position in `worlds`, which is also the index into startNr; -1 when the
		// world has no entry.
		for (int i = 0; i < worlds.length; i++)
			if (worldname.equals(worlds[i]))
				return i;
		return -1;
	}
	
	public void createTable(String name, String worldname, int x, int y, int z, char direction, boolean vip) {
		
		// Builds a copy one slot larger and leaves `table` unchanged until the new table is stored
		// at its end.
		Table[] tableNew = new Table[table.length + 1];
		for (int i = 0; i < table.length; i++) {
			tableNew[i] = table[i];
		}
		// Name clashes are checked case-insensitively through getTableIndex(String). If "Main" and
		// "Main(2)" exist, the new table becomes "Main(3)".
		if (getTableIndex(name) != -1) {
			int n = 2;
			while (getTableIndex(name + "(" + n + ")") != -1)
				n++;
			name += "(" + n + ")";
		}
		// New tables get the configured minimum and a limit of minimum × multiplier, e.g. 10 × 5 =
		// 50. VIP tables use the VIP wall block, others the standard wall block.
		if (vip)
			tableNew[table.length] = new Table(null, econ, this, name, worldname, direction, x, y, z, pl, listener, standardTableMinimum, standardTableMinimum * standardTableMaximumMultiplier, standardTableMaximumMultiplier, vipWallBlockID, vipWallBlockDataValue, true);
		else
			tableNew[table.length] = new Table(null, econ, this, name, worldname, direction, x, y, z, pl, listener, standardTableMinimum, standardTableMinimum * standardTableMaximumMultiplier, standardTableMaximumMultiplier, standardWallBlockID, standardWallBlockDataValue, false);
		table = tableNew;
	}
	
	public Table lastTable() {
		// Returns the table most recently appended by createTable; an empty array makes this
		// throw.
		return table[table.length - 1];
	}
	
	public void deleteTable(int index, boolean force) {
		
		// With force set, the villager is not removed and only the game is closed.
		if (!force)
			table[index].villager.remove();
		table[index].bj.close();
		Table[] tableNew = new Table[table.length - 1];
		// Entries after index move one slot left: for tables [A, B, C] and index 1, the result is
		// [A, C].
		for (int i = 0; i < table.length; i++) {
			if (i >= index) {
				if (i + 1 < table.length)
					tableNew[i] = table[i + 1];
			}
			else
				tableNew[i] = table[i];
		}
		table = tableNew;
	}
	
	public int getTableIndex(Location loc) {
		
		int x = loc.getBlockX();
		int y = loc.getBlockY();
		int z = loc.getBlockZ();
		for (int i = 0; i < table.length; i++) {
			// Only tables in the location's world are considered; the first match in array order
			// is returned.
			if (table[i].worldname.equals(loc.getWorld().getName())) {
				// For N/S tables, a location matches when it has the same y and z and its x lies
				// within two blocks of the table's x. With table x = 10, block x 8 to 12 match,
				// while 13 fails because 10 > 10 is false. E/W tables apply the same test to z
				// with x fixed.
				if (table[i].direction == 'S' && table[i].y == y && table[i].z == z && table[i].x < x + 3 && table[i].x > x - 3)
					return i;
				if (table[i].direction == 'N' && table[i].y == y && table[i].z == z && table[i].x < x + 3 && table[i].x > x - 3)
					return i;
				if (table[i].direction == 'E' && table[i].y == y && table[i].x == x && table[i].z < z + 3 && table[i].z > z - 3)
					return i;
				if (table[i].direction == 'W' && table[i].y == y && table[i].x == x && table[i].z < z + 3 && table[i].z > z - 3)
					return i;
			}
		}
		return -1;
	}
	
	public int getTableIndex(String Tablename) {
		
		for (int i = 0; i < table.length; i++)
			if (Tablename.equalsIgnoreCase(table[i].name))
				return i;
		return -1;
	}

	public void update() {
		if (!checkUpdates)
			return;
		pl.getLogger().info("Checking for updates...");
		update = new Update(0, "YOUR_API_KEY");
		// needsUpdate reads from the Update object created just above, so that object must exist
		// before this call.
		if (needsUpdate()) {
			if (!autoUpdate) {
				pl.getLogger().info("A new version of Blackjack (v." + getVersion(versionNew) + ") was released.");
				pl.getLogger().info("AutoUpdate is disabled, you have to download it manually at BukkitDev.");
				return;
			}
			try {
				// The jar is written into plugins/update, and the directory is created first if
				// needed.
				File folder = new File("plugins/update");
				folder.mkdirs();
				URL url = new URL(update.versionLink);
				URLConnection conn = url.openConnection();
				// Both streams are closed by the try-with-resources block. The body is copied in
				// chunks of up to 1024 bytes until read returns -1.
				try (InputStream is = new BufferedInputStream(conn.getInputStream()); OutputStream os = new BufferedOutputStream(new FileOutputStream("plugins/update/Blackjack.jar"))) {
		        byte[] chunk = new byte[1024];
		        int chunkSize;
		        while((chunkSize = is.read(chunk)) != -1)
		            os.write(chunk, 0, chunkSize);
		        os.flush();
				}
		        pl.getLogger().info("Update successful! You have to restart or reload your server.");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
			pl.getLogger().info("No update available.");
	}
	
	public Table getItemFrameTable(ItemFrame frame) {
		// Each table's seven card frames are searched before any table's hitframe, so a frame
		// found in both is resolved to the card-frame owner.
		for (int i = 0; i < table.length; i++)
			for (int n = 0; n < 7; n++)
				if (frame.equals(table[i].frames[n]))
					return table[i];
		for (int i = 0; i < table.length; i++)
			if (frame.equals(table[i].hitframe))
				return table[i];
		return null;
	}
	
	public int getStartnr(String worldname) {
		// Returns 0 for worlds without an entry.
		for (int i = 0; i < worlds.length; i++)
			if (worldname.equals(worlds[i]))
				return startNr[i];
		return 0;
	}
	
	public Table getTable(Player p) {
		
		for (int i = 0; i < table.length; i++) {
			// A table matches when its game reports a seat index other than -1 for the player.
			if (table[i].bj.getSeatIndex(p) != -1)
				return table[i];
		}
		return null;
	}
	
	public void loadVault(Economy economy) {
		
		econ = economy;
	}
	
	//<- inventories/data.yml
	public void saveInventoryDatabase() {
		
		// The inventories folder is created first so the FileWriter below can create data.yml
		// inside it.
		File f = new File(folder + "/inventories");
		if (!f.exists())
			f.mkdirs();
		f = new File(folder + "/inventories/data.yml");
		try {
			FileWriter fw = new FileWriter(f);
			// One header line, then one player name per line, then the "#End" marker that
			// readInventoryDatabase stops at.
			fw.write("Do not change ANYTHING in this file! It contains important data for the Plugin! You can delete it to reset the database.\n");
			for (int i = 0; i < inventories.size(); i++)
				fw.write(inventories.get(i) + "\n");
			fw.write("#End");
			fw.flush();
			fw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean readInventoryDatabase() {
		
		inventories.clear();
		try {
			File f = new File(folder + "/inventories/data.yml");
			// A missing database is first written out empty, so the reader below finds just the
			// header and "#End".
			if (!f.exists())
				saveInventoryDatabase();			
			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			br.readLine();
			String line = br.readLine();
			// Reading also stops at end of file, so a database without "#End" keeps every
			// remaining line.
			while (line != null && !"#End".equals(line)) {
				inventories.add(line);
				line = br.readLine();
			}
			br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Returns true when no player has a stored inventory.
		if (inventories.size() == 0)
			return true;
		return false;
	}
	public void restoreall() {
		for (int i = 0; i < inventories.size(); i++) {
			// Only players online under that exact name can be restored. Others stay in the list
			// for a later call.
			Player p = pl.getServer().getPlayerExact(inventories.get(i));
			if (p != null && InventoryManager.restoreFromFile(pl, p)) {
				inventories.remove(i);
				// Stepping i back keeps the element that shifted into slot i after the removal
				// from being skipped.
				i--;
			}
		}
		// The database is rewritten even when nothing changed.
		saveInventoryDatabase();
	}
	//--------->
	
	//<- viplist.yml
	public void saveVIPs() {
		
		File f = new File(folder + "/viplist.yml");
		try {
			FileWriter fw = new FileWriter(f);
			// The header starts with '#', so loadVIPs skips it when reading the file back.
			fw.write("#VIPs: ");
			for (int i = 0; i < vips.size(); i++)
				fw.write("\n" + vips.get(i));
			fw.flush();
			fw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void loadVIPs() {
		
		vips.clear();
		try {
			File f = new File(folder + "/viplist.yml");
			if (!f.exists())
				saveVIPs();			
			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			String line = br.readLine();
			// Spaces are removed from every line, and empty or '#' lines are ignored. A name
			// written as "Some Name" is therefore stored as "SomeName".
			if (line != null)
				line = line.replaceAll("[ ]", "");
			while(line != null) {
				if (!"".equals(line) && line.charAt(0) != '#')
					vips.add(line);
				line = br.readLine();
				if (line != null)
					line = line.replaceAll("[ ]", "");
			}
			br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isVIP(Player p) {
		
		if (p.hasPermission("blackjack.vip"))
			return true;
		// The list check compares exact, case-sensitive names.
		if (vips.contains(p.getName()))
			return true;
		return false;
	}
	
	public int isVIPbecause(String playername) {
		
		// The result codes are 1 for neither, 2 for the permission only, 3 for the list only and 4
		// for both. The sign is made negative when the player is not online. Permission can only
		// be checked for online players, so offline names give -1 or -3.
		int result = 1;
		Player p = pl.getServer().getOfflinePlayer(playername).getPlayer();
		if (p != null && p.hasPermission("blackjack.vip"))
			result = 2;
		if (vips.contains(playername)) {
			if (result == 2)
				result = 4;
			else
				result = 3;
		}
		if (p == null)
			result = -result;
		return result;
	}
	
	public int addVIP(String player) {
		
		Player p = pl.getServer().getPlayer(player);
		// Returns 1 for an online player who already has the permission and 2 for a name already
		// listed. Neither case changes the list. Returns 0 after adding the name and saving the
		// file.
		if (p != null && p.hasPermission("blackjack.vip"))
			return 1;
		if (vips.contains(player))
			return 2;
		vips.add(player);
		saveVIPs();
		return 0;
	}
	
	public boolean removeVIP(String player) {
		
		if (!vips.contains(player))
			return false;
		// The file is rewritten only when a name was actually removed.
		vips.remove(player);
		saveVIPs();
		return true;
	}
	//--------->
	
	public void reloadInvManager() {
		
		// Pushes the current invManager, or null, into every table's game, so call it after
		// loadConfig has changed invManager.
		for (int i = 0; i < table.length; i++)
			table[i].bj.inv = invManager;
	}
	
	public Table getFreeSeat(boolean vip) {
		
		// The first pass only considers enabled non-VIP tables with fewer than six seats taken.
		// VIP players fall back to a second pass over all tables, which can include VIP tables.
		for (int i = 0; i < table.length; i++)
			if (table[i].enabled && table[i].bj.seatnr < 6 && !table[i].vip)
				return table[i];
		if (vip) {
			for (int i = 0; i < table.length; i++)
				if (table[i].enabled && table[i].bj.seatnr < 6)
					return table[i];
			return null;
		}
		else
			return null;
	}
	
	private void replaceLine(int linenr, String text) {
		
		try {
			File f = new File(folder + "/config.yml");
			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			String file = "";
			for (int i = 1; i < linenr; i++)
				file += br.readLine() + "\n";
			file += text;
			br.readLine();
			String line = "";
			while(line != null) {
				file += line + "\n";
				line = br.readLine();
			}
			br.close();
			FileWriter fw = new FileWriter(f);
			fw.write(file);
			fw.flush();
			fw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isSolid(int blockID) {

		// IDs of 256 and above always count as non-solid; any ID not listed below, negatives
		// included, counts as solid.
		if (blockID >= 256)
			return false;
		switch (blockID) {
			case 0: return false; //AIR
			case 6: return false; //SAPLING
			case 8: return false; //WATER
			case 9: return false; //STATIONARY_WATER
			case 10: return false; //LAVA
			case 11: return false; //STATIONARY_LAVA
			case 12: return false; //SAND
			case 13: return false; //GRAVEL
			case 26: return false; //BED
			case 27: return false; //POWERED_RAIL
			case 28: return false; //DETECTOR_RAIL
			case 29: return false; //PISTON_STICKY_BASE
			case 30: return false; //WEB
			case 31: return false; //LONG_GRASS
			case 32: return false; //DEAD_BUSH
			case 33: return false; //PISTON_BASE
			case 34: return false; //PISTON_EXTENSION
			case 36: return false; //PISTON_MOVING_PIECE
			case 37: return false; //YELLOW_FLOWER
			case 38: return false; //RED_ROSE
			case 39: return false; //BROWN_MUSHROOM
			case 40: return false; //RED_MUSHROOM
			case 46: return false; //TNT
			case 50: return false; //TORCH
			case 51: return false; //FIRE
			case 52: return false; //MOB_SPAWNER
			case 55: return false; //REDSTONE_WIRE
			case 59: return false; //CROPS
			case 63: return false; //SIGN_POST
			case 64: return false; //WOODEN_DOOR
			case 65: return false; //LADDER
			case 66: return false; //RAILS
			case 68: return false; //WALL_SIGN
			case 69: return false; //LEVER
			case 70: return false; //STONE_PLATE
			case 71: return false; //IRON_DOOR_BLOCK
			case 72: return false; //WOOD_PLATE
			case 75: return false; //REDSTONE_TORCH_OFF
			case 76: return false; //REDSTONE_TORCH_ON
			case 77: return false; //STONE_BUTTON
			case 78: return false; //SNOW
			case 81: return false; //CACTUS
			case 83: return false; //SUGAR_CANE_BLOCK
			case 90: return false; //PORTAL
			case 92: return false; //CAKE_BLOCK
			case 93: return false; //DIODE_BLOCK_OFF
			case 94: return false; //DIODE_BLOCK_ON
			case 96: return false; //TRAP_DOOR
			case 101: return false; //IRON_FENCE
			case 104: return false; //PUMPKIN_STEM
			case 105: return false; //MELON_STEM
			case 106: return false; //VINE
			case 111: return false; //WATER_LILY
			case 115: return false; //NETHER_WARTS
			case 117: return false; //BREWING_STAND
			case 119: return false; //ENDER_PORTAL
			case 120: return false; //ENDER_PORTAL_FRAME
			case 122: return false; //DRAGON_EGG
			case 127: return false; //COCOA
			case 131: return false; //TRIPWIRE_HOOK
			case 132: return false; //TRIPWIRE
			case 140: return false; //FLOWER_POT
			case 141: return false; //CARROT
			case 142: return false; //POTATO
			case 143: return false; //WOOD_BUTTON
			case 144: return false; //SKULL
			case 147: return false; //GOLD_PLATE
			case 148: return false; //IRON_PLATE
			case 149: return false; //REDSTONE_COMPARATOR_OFF
			case 150: return false; //REDSTONE_COMPARATOR_ON
			case 151: return false; //DAYLIGHT_DETECTOR
			case 154: return false; //HOPPER
			case 157: return false; //ACTIVATOR_RAIL
			case 166: return false; //BARRIER
			case 167: return false; //IRON_TRAPDOOR
			case 168: return false; //PRISMARINE
			case 169: return false; //SEA_LANTERN
			case 171: return false; //CARPET
			case 175: return false; //DOUBLE_PLANT
			case -1:  return true;         
		}
		return true;
	}
	
	//<- Update.java
	private double getVersion(String version) {
		
		String[] split;
		String result;
		// Keeps the first dot and joins the later parts: "1.2.3" splits into "1", "2", "3" and
		// becomes "1.23", i.e. 1.23.
		split = version.split("[.]");
		result = split[0] + ".";
		for (int i = 1; i < split.length; i++)
			result += split[i];
		return Double.parseDouble(result);
	}
	
	private String getVersion(double v) {
		
		String[] s = ("" + v).split("[.]");
		// Inverse of the method above: 1.23 prints as "1.23", and each digit after the dot gets
		// its own dot, giving "1.2.3".
		for (int i = 0; i < s[1].length(); i++)
			s[0] += "." + s[1].charAt(i);
		return s[0];
	}
	
	public boolean needsUpdate() {

		if (update.noFiles) {
			return false;
		}
		
		// The character class removes every space, '-' and each of the letters B, l, a, c, k, j
		// and v wherever they appear. "Blackjack v1.2.3" becomes "1.2.3" and parses to 1.23, the
		// same form as `version`.
		versionNew = getVersion(update.versionName.replaceAll("[ Blackjackv-]", ""));

		if (versionNew > version) return true;
		else return false;
	}
	//--------->
}
