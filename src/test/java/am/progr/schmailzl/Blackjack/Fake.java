/*
 * Runs the plugin against an in-memory server built from Mockito mocks. Block, entity, player,
 * money and message state lives in plain collections here, and the mocks' answers read and write
 * those collections. The constructor wires the server mock to that state. start() builds a
 * partially mocked plugin on top of it and calls onEnable. Repeating tasks are collected rather
 * than scheduled, so a test drives time by running them. The helpers below (click, hit, cmd, told,
 * rig) deliver a user's action to the plugin and read back what it changed.
 */
package am.progr.schmailzl.Blackjack;

import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * The server the tests run the plugin in: one world whose blocks keep their type, data and sign lines, item frames
 * and villagers that keep their items, players who keep their messages and inventory, and an economy in memory.
 */
class Fake {
	static {
		Server host = mock(Server.class, RETURNS_DEEP_STUBS);
		when(host.getItemFactory().equals(any(), any())).thenReturn(true); //No ItemStack has meta.
		// Bukkit accepts a server only once per JVM, so this is done once in a static block that
		// every Fake shares. Each Fake's own server mock reaches the plugin through its stubbed
		// getServer instead.
		Bukkit.setServer(host);
		// Update builds its request URL from this property, so the update check made at startup
		// fails and leaves noFiles true instead of going out to the network.
		System.setProperty("blackjack.updateHost", "http://127.0.0.1:9"); //Nothing answers there.
	}

	final File dir;
	/**
	 * Keys are x, y, z lists, which compare and hash by their elements. Each block is made on
	 * first use and reused after that, so its type, data and sign lines persist.
	 */
	final Map<List<Integer>, Block> blocks = new HashMap<>();
	/**
	 * Holds every spawned entity in spawn order. The one chunk below returns all of them, whatever
	 * their position.
	 */
	final List<Entity> entities = new ArrayList<>();
	final Map<String, Player> players = new HashMap<>();
	final Map<String, Double> money = new HashMap<>();
	/**
	 * Maps each player name to the messages sent to him, colours stripped. told() reads and then
	 * clears them.
	 */
	final Map<String, List<String>> said = new HashMap<>();
	/**
	 * log collects the plugin logger's records; console collects what is sent to a console sender
	 * made by console().
	 */
	final List<String> log = new ArrayList<>(), console = new ArrayList<>();
	/**
	 * Lists the plugin names the plugin manager reports as installed. A test removes one to see
	 * startup fail.
	 */
	final Set<String> plugins = new HashSet<>(Arrays.asList("Vault", "ImageOnMap"));
	final List<Runnable> timers = new ArrayList<>(); //What the plugin has the server thread run every few ticks; the tests run them.
	/**
	 * getBlockAt has overloads taking coordinates or a Location. They are told apart by argument
	 * count, and both resolve through block().
	 */
	final World world = fake(World.class, i -> switch (name(i)) {
		case "getName" -> "world";
		case "getBlockAt" -> i.getArguments().length == 3 ? block(i.getArgument(0), i.getArgument(1), i.getArgument(2))
				: block(((Location) i.getArgument(0)).getBlockX(), ((Location) i.getArgument(0)).getBlockY(), ((Location) i.getArgument(0)).getBlockZ());
		case "spawn" -> spawn(i.getArgument(0), i.getArgument(1));
		default -> RETURNS_DEFAULTS.answer(i);
	});
	/**
	 * A single chunk serves all blocks, so Table.findFrame scans every entity and matches frames
	 * by their block.
	 */
	final Chunk chunk = fake(Chunk.class, i -> name(i).equals("getEntities") ? entities.toArray(new Entity[0]) : RETURNS_DEFAULTS.answer(i));
	/**
	 * Accounts are keyed by the first argument as a String. A withdrawal of 10 from a starting
	 * 1000 leaves 990, a deposit adds the same way, and each call answers with a successful
	 * response.
	 */
	final Economy econ = fake(Economy.class, i -> {
		String p = i.getArguments().length > 0 ? (String) i.getArgument(0) : "";
		switch (name(i)) {
		case "hasAccount": return money.containsKey(p);
		case "getBalance": return money.getOrDefault(p, 0.0);
		case "depositPlayer": money.put(p, money.get(p) + (double) i.getArgument(1)); return new EconomyResponse(true);
		case "withdrawPlayer": money.put(p, money.get(p) - (double) i.getArgument(1)); return new EconomyResponse(true);
		default: return RETURNS_DEFAULTS.answer(i);
		}
	});
	final PluginManager pm = mock(PluginManager.class);
	/**
	 * Deep stubs let chained calls such as getScheduler().runTaskTimer(...) be stubbed in one
	 * step.
	 */
	final Server server = mock(Server.class, RETURNS_DEEP_STUBS);
	/**
	 * When false, getWorlds is empty and getWorld returns null, so a restart loads tables without
	 * their world.
	 */
	boolean worldLoaded = true;
	int nextMap = 7; //The id the next map made by /tomap gets.
	Blackjack bj;
	Listeners listener;

	/** A fresh plugin folder; with setup, the cards of "world" start at map 100. */
	Fake(boolean setup) throws Exception {
		dir = Files.createTempDirectory("bj").toFile();
		// Without setup the folder starts empty, as on a first install.
		if (setup)
			Files.write(new File(dir, "data.yml").toPath(), "Do not change\nversion: 1.2\n1\nworld\n100\nTables:\n0\nEnd".getBytes());
		when(server.getPluginManager()).thenReturn(pm);
		// Any listed name yields a fresh plugin mock; other names yield null.
		when(pm.getPlugin(anyString())).thenAnswer(i -> plugins.contains(i.getArgument(0)) ? mock(Plugin.class) : null);
		// The plugin's listener is captured when it registers its events, so tests can call its
		// handlers directly.
		doAnswer(i -> listener = i.getArgument(0)).when(pm).registerEvents(any(), any());
		// Each lookup wraps the one in-memory economy in a new provider. bj is read when the
		// answer runs, which is after start() has set it.
		when(server.getServicesManager().getRegistration(Economy.class)).thenAnswer(i -> new RegisteredServiceProvider<>(Economy.class, econ, ServicePriority.Normal, bj));
		// Repeating tasks are kept in timers in registration order, and a test runs one period per
		// call, for example timers.get(0).run(). Because add returns true, a task mock is always
		// returned.
		when(server.getScheduler().runTaskTimer(any(Plugin.class), any(Runnable.class), anyLong(), anyLong())).thenAnswer(i -> timers.add(i.getArgument(1)) ? mock(org.bukkit.scheduler.BukkitTask.class) : null);
		// One-off tasks run at once on the calling thread, so their effects are visible when the
		// call returns.
		when(server.getScheduler().runTask(any(Plugin.class), any(Runnable.class))).thenAnswer(i -> {
			((Runnable) i.getArgument(1)).run();
			return null;
		});
		when(server.getWorlds()).thenAnswer(i -> worldLoaded ? List.of(world) : List.of());
		when(server.getWorld("world")).thenAnswer(i -> worldLoaded ? world : null);
		when(server.getPlayer(anyString())).thenAnswer(i -> players.get(i.getArgument(0)));
		when(server.getPlayerExact(anyString())).thenAnswer(i -> players.get(i.getArgument(0)));
		// Returns a new offline player each time. Its getPlayer is the online player of that name,
		// or null.
		when(server.getOfflinePlayer(anyString())).thenAnswer(i -> {
			OfflinePlayer o = mock(OfflinePlayer.class);
			when(o.getPlayer()).thenReturn(players.get(i.getArgument(0)));
			return o;
		});
	}

	Fake() throws Exception {
		this(true);
	}

	/** A mock whose answer may return anything for a void method. */
	static <T> T fake(Class<T> c, Answer<?> a) {
		// The given answer always runs for its side effects, but a void method gets null back.
		// That lets expression lambdas such as an assignment or a list add serve void methods.
		return mock(c, withSettings().defaultAnswer(i -> {
			Object r = a.answer(i);
			return i.getMethod().getReturnType() == void.class ? null : r;
		}));
	}

	static String name(InvocationOnMock i) {
		return i.getMethod().getName();
	}

	/** Starts (or restarts) the plugin as the server does. */
	Fake start() throws Exception {
		// A partial mock: the plugin's real methods run, and only the server-facing getters below
		// are stubbed. Calling start() again builds a new plugin over the same folder, world,
		// entities and players, which is how tests restart the server.
		bj = mock(Blackjack.class, CALLS_REAL_METHODS);
		Logger logger = Logger.getAnonymousLogger();
		// Records go only to the log list, not to any parent handler.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) {
				log.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		doReturn(server).when(bj).getServer();
		doReturn(logger).when(bj).getLogger();
		doReturn(dir).when(bj).getDataFolder();
		doReturn(new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"))).when(bj).getDescription();
		// saveDefaultConfig copies the bundled config.yml through the method below, and
		// saveResource does nothing.
		doAnswer(i -> saveDefaultConfig()).when(bj).saveDefaultConfig();
		doNothing().when(bj).saveResource(anyString(), anyBoolean());
		bj.onEnable();
		return this;
	}

	/** Writes the default config.yml, as JavaPlugin does, unless there is one. */
	Object saveDefaultConfig() throws Exception {
		File f = new File(dir, "config.yml");
		if (!f.exists())
			Files.copy(getClass().getResourceAsStream("/config.yml"), f.toPath());
		return null;
	}

	/** Sets a key of config.yml, as an admin edits it. */
	void config(String key, String value) throws Exception {
		File f = new File(dir, "config.yml");
		saveDefaultConfig();
		// The key is used inside a multiline regex, and each whole line starting with it and a
		// colon is replaced. For example, config("autoUpdate", "true") turns the line "autoUpdate:
		// ..." into "autoUpdate: true". A key missing from the file changes nothing.
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath())).replaceAll("(?m)^" + key + ":.*$", key + ": " + value).getBytes());
	}

	String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	Block block(int x, int y, int z) {
		// Each block gets its own type and data pair and its own sign. getState returns that sign
		// whatever the block's type.
		return blocks.computeIfAbsent(List.of(x, y, z), k -> {
			int[] s = new int[2];
			String[] lines = { "", "", "", "" };
			Sign sign = fake(Sign.class, i -> switch (name(i)) {
				case "setLine" -> lines[(int) i.getArgument(0)] = i.getArgument(1);
				case "getLine" -> lines[(int) i.getArgument(0)];
				case "update" -> true;
				default -> RETURNS_DEFAULTS.answer(i);
			});
			return fake(Block.class, i -> switch (name(i)) {
				case "getTypeId" -> s[0];
				case "getType" -> Material.getMaterial(s[0]);
				case "getData" -> (byte) s[1];
				// setTypeId has to answer a boolean, so the assignment stores the id and the
				// comparison yields true for any id of 0 or more.
				case "setTypeId" -> (s[0] = i.getArgument(0)) >= 0;
				case "setType" -> s[0] = ((Material) i.getArgument(0)).getId();
				case "setData" -> s[1] = (byte) i.getArgument(0);
				case "getState" -> sign;
				case "getLocation" -> new Location(world, x, y, z);
				case "getX" -> x;
				case "getY" -> y;
				case "getZ" -> z;
				case "getChunk" -> chunk;
				// Neighbours come from block(), so a relative block shares state with the block at
				// those coordinates.
				case "getRelative" -> block(x + ((BlockFace) i.getArgument(0)).getModX(), y + ((BlockFace) i.getArgument(0)).getModY(), z + ((BlockFace) i.getArgument(0)).getModZ());
				default -> RETURNS_DEFAULTS.answer(i);
			});
		});
	}

	void set(int x, int y, int z, int id, int data) {
		block(x, y, z).setTypeId(id);
		block(x, y, z).setData((byte) data);
	}

	int id(int x, int y, int z) {
		return block(x, y, z).getTypeId();
	}

	String line(int x, int y, int z, int line) {
		return ((Sign) block(x, y, z).getState()).getLine(line);
	}

	Entity spawn(Location loc, Class<?> type) {
		// Items start as AIR, and setItem(null) goes back to AIR. An emptied frame therefore looks
		// free again to Table.giveCard's AIR check.
		ItemStack[] item = { new ItemStack(Material.AIR) };
		Entity[] e = new Entity[1];
		e[0] = (Entity) fake(type, i -> switch (name(i)) {
			case "getLocation" -> loc.clone();
			case "getItem" -> item[0];
			case "setItem" -> item[0] = i.getArgument(0) == null ? new ItemStack(Material.AIR) : i.getArgument(0);
			// Removing an entity takes it out of entities, so count() and the chunk no longer see
			// it.
			case "remove" -> entities.remove(e[0]);
			default -> RETURNS_DEFAULTS.answer(i);
		});
		entities.add(e[0]);
		return e[0];
	}

	long count(Class<?> type) {
		return entities.stream().filter(type::isInstance).count();
	}

	static final Set<String> EVERYONE = Set.of("blackjack.play", "blackjack.stake", "blackjack.viplist", "blackjack.teleport");

	/** A player in world at x y z facing yaw, with 1000 on his account; an op has every permission but blackjack.vip. */
	Player player(String name, boolean op, double x, double y, double z, float yaw) {
		// The location is held in an array so that teleport can replace it. getLocation hands out
		// copies.
		Location[] loc = { new Location(world, x, y, z, yaw, 0) };
		List<String> heard = new ArrayList<>();
		said.put(name, heard);
		ItemStack[] inv = new ItemStack[36], armor = new ItemStack[4];
		PlayerInventory pi = fake(PlayerInventory.class, i -> switch (name(i)) {
			// Returns copies, so a caller writing into the result does not change the stored
			// contents.
			case "getContents" -> inv.clone();
			case "getArmorContents" -> armor.clone();
			case "getItem" -> inv[(int) i.getArgument(0)];
			// Copies exactly 36 slots, or 4 for armor, into the fixed arrays. A shorter array
			// throws.
			case "setContents" -> { System.arraycopy(i.getArgument(0), 0, inv, 0, 36); yield null; }
			case "setArmorContents" -> { System.arraycopy(i.getArgument(0), 0, armor, 0, 4); yield null; }
			case "setHelmet" -> armor[3] = i.getArgument(0);
			case "clear" -> { Arrays.fill(inv, null); yield null; }
			// Each item goes whole into the first empty slot, without stacking. With no empty slot
			// the item is dropped, and the leftover map returned is always empty.
			case "addItem" -> {
				for (Object item : i.getArguments())
					for (int n = 0; n < 36; n++)
						if (inv[n] == null) {
							inv[n] = (ItemStack) item;
							break;
						}
				yield new HashMap<>();
			}
			default -> RETURNS_DEFAULTS.answer(i);
		});
		Player p = fake(Player.class, i -> switch (name(i)) {
			case "getName" -> name;
			// blackjack.vip is never granted, so a player counts as VIP only through the VIP list.
			case "hasPermission" -> !"blackjack.vip".equals(i.getArgument(0)) && (op || EVERYONE.contains(i.getArgument(0)));
			case "sendMessage" -> heard.add(ChatColor.stripColor(i.getArgument(0)));
			case "getInventory" -> pi;
			case "getLocation" -> loc[0].clone();
			case "teleport" -> (loc[0] = i.getArgument(0)) != null;
			case "getWorld" -> world;
			case "getGameMode" -> GameMode.SURVIVAL;
			// A "/tomap" chat line puts a map with the next id into slot 0, but only while that
			// slot is empty. The first map gets 7 and nextMap becomes 8.
			case "chat" -> ((String) i.getArgument(0)).startsWith("/tomap ") && inv[0] == null ? inv[0] = new ItemStack(Material.MAP, 1, (short) nextMap++) : null;
			default -> RETURNS_DEFAULTS.answer(i);
		});
		players.put(name, p);
		money.put(name, 1000.0);
		return p;
	}

	Player player(String name, boolean op) {
		return player(name, op, 0.5, 4, 0.5, 0);
	}

	/** What the player was told since the last call, colours stripped. */
	String told(Player p) {
		// Messages are joined with newlines, and the list is emptied so that the next call sees
		// only newer messages.
		String s = String.join("\n", said.get(p.getName()));
		said.get(p.getName()).clear();
		return s;
	}

	boolean cmd(CommandSender s, String line) {
		Command c = mock(Command.class);
		when(c.getName()).thenReturn("bj");
		// The line is split on single spaces, so "color light blue" arrives as three arguments. An
		// empty line gives no arguments, as a plain /bj does.
		return bj.onCommand(s, c, "bj", line.isEmpty() ? new String[0] : line.split(" "));
	}

	CommandSender console() {
		// Messages go to the console list; the plugin's logger writes to log instead.
		return fake(ConsoleCommandSender.class, i -> name(i).equals("sendMessage") ? console.add(i.getArgument(0)) : RETURNS_DEFAULTS.answer(i));
	}

	Table table(int i) {
		return bj.fm.table[i];
	}

	/** Right-clicks the block at x y z, standing in front of it. */
	PlayerInteractEvent click(Player p, int x, int y, int z) {
		// The player stands south of the block's centre line, on the NORTH face given to the
		// event.
		p.teleport(new Location(world, x + 0.5, y, z - 0.5));
		PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, block(x, y, z), BlockFace.NORTH);
		listener.onPlayerInteract(e);
		return e;
	}

	void hit(Player p, Table t) {
		// A hit is a right-click on the table's hit frame.
		listener.OnPlayerInteractEntityEvent(new PlayerInteractEntityEvent(p, t.hitframe));
	}

	static Object field(Object o, String name) throws Exception {
		// Only fields declared in the object's own class are found, not inherited ones.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The next cards the table's dealer draws, in order. */
	static void rig(Table t, String... cards) throws Exception {
		java.lang.reflect.Field f = GAME.class.getDeclaredField("deck");
		f.setAccessible(true);
		DECK d = new DECK();
		// A new DECK replaces the table's deck. The first given card goes to index 311, the second
		// to 310 and so on; the other slots keep what DECK starts with.
		for (int n = 0; n < cards.length; n++)
			d.deck[311 - n] = cards[n];
		f.set(t.bj, d);
	}
}
