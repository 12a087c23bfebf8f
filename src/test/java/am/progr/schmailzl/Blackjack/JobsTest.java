/*
 * Drives the plugin inside Fake through the commands, clicks, chat lines and events that a player,
 * admin or server would deliver. Each test then checks what was left behind: blocks, sign lines,
 * entities, balances, inventories, messages, log lines and files. Many tests build their table
 * with table(), seat players with seated() and read the inherited fields f, op and t. Money starts
 * at 1000 per player, and the table minimum in these tests is 10. Where a test needs fixed cards
 * it rigs the deck, and where it needs time it runs the first repeating task, one second per call.
 */
package am.progr.schmailzl.Blackjack;

import static org.junit.Assert.*;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingBreakEvent.RemoveCause;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** One test a job of the plugin, each through the command, event or call that the user's action reaches. */
public class JobsTest extends WithTable {

	@Test
	public void startUpWritesItsFilesAndNeedsVaultAndImageOnMap() throws Exception {
		// Without setup, start must create the config, the data file, the VIP list and the
		// inventory index. After that, a fresh Fake without one required plugin must log its
		// absence and have the plugin manager disable the plugin.
		f = new Fake(false).start();
		for (String n : new String[] { "config.yml", "data.yml", "viplist.yml", "inventories/data.yml" })
			assertTrue(n, new File(f.dir, n).exists());
		assertTrue(f.log.contains("Blackjack v1.2 by ExampleDev successfully loaded!"));
		for (String missing : new String[] { "Vault", "ImageOnMap" }) {
			f = new Fake();
			f.plugins.remove(missing);
			f.start();
			assertTrue(f.log.contains("Couldn't find " + missing + "!"));
			verify(f.pm).disablePlugin(f.bj);
		}
	}

	@Test
	public void shutdownGivesTheStakeBackAndRemovesTheDealer() throws Exception {
		table();
		Player q = seated("Q", 1);
		// The click lands on the table top in front of seat 1.
		f.click(q, 1, 4, 1); //Q's round is over and paid.
		double paid = f.money.get("Q");
		Player p = seated("P", 0);
		// P's stake of 10 is still in play when onDisable runs. P gets it back (990 to 1000),
		// while Q keeps exactly what his finished round paid.
		assertEquals(990, f.money.get("P"), 0);
		f.bj.onDisable();
		assertEquals(1000, f.money.get("P"), 0);
		assertEquals(paid, f.money.get("Q"), 0);
		assertTrue(f.told(p).endsWith("Your table has been closed."));
		assertNull(p.getInventory().getItem(0));
		assertEquals(0, f.count(Villager.class));
	}

	@Test
	public void help() throws Exception {
		f = new Fake().start();
		Player p = f.player("P", false);
		// With no arguments the first help page is shown. A page that is not a number gets the
		// usage line, and help from the console goes to the logger.
		f.cmd(p, "");
		assertTrue(f.told(p).startsWith("Blackjack Help - 1: How to play blackjack"));
		f.cmd(p, "help 4");
		assertTrue(f.told(p).startsWith("Blackjack Help - 4: Admin commands"));
		f.cmd(p, "help x");
		assertEquals("Usage: /bj help [page]", f.told(p));
		f.cmd(f.console(), "help");
		assertTrue(f.log.contains("Console Commands:"));
	}

	@Test
	public void setupMakesTheCardMaps() throws Exception {
		f = new Fake(false).start();
		op = f.player("Op", true);
		f.cmd(op, "setup");
		// The cards are generated over several server ticks. The loop runs the first repeating
		// task until the private flag generating turns false, capped at 500 runs. Starting from
		// nextMap 7, the cards take maps 7 to 59, which is 53 ids, and data.yml records 7 as the
		// first id for "world".
		for (int n = 0; n < 500 && (boolean) Fake.field(f.bj, "generating"); n++)
			f.timers.get(0).run(); //a tick of the server thread
		assertTrue(f.told(op).contains("Generating done!\nThe map-IDs of the cards start with 7 and end with 59."));
		assertTrue(f.file("data.yml").contains("1\nworld\n7\n"));
	}

	@Test
	public void getcardGivesTheCardsMap() throws Exception {
		f = new Fake().start();
		op = f.player("Op", true);
		f.cmd(op, "getcard HA 2");
		ItemStack card = op.getInventory().getItem(0);
		assertEquals(Material.MAP, card.getType());
		// With setup the cards of "world" start at map 100, and HA comes out as map 127. The count
		// argument sets the stack size.
		assertEquals(127, card.getDurability());
		assertEquals(2, card.getAmount());
		f.cmd(op, "getcard HA x");
		assertEquals("The third argument has to be a number!", f.told(op));
		f = new Fake(false).start();
		op = f.player("Op", true);
		// A world without generated cards refuses getcard.
		f.cmd(op, "getcard HA");
		assertTrue(f.told(op).startsWith("You have to generate the cards for this world first!"));
	}

	@Test
	public void createBuildsATableWhereYouStand() throws Exception {
		table();
		// The table stands where op stood: the top at depth 1 holds id 35, the wall corner at
		// 3,6,3 holds id 20, and a seat sign reads "--New Game--".
		assertEquals(35, f.id(0, 4, 1));
		assertEquals(14, f.block(-2, 4, 2).getData());
		assertEquals(20, f.id(3, 6, 3));
		assertEquals("--New Game--", f.line(2, 4, 0, 2));
		// There are 8 frames: the 7 dealer frames plus the hit frame, which shows map 100, the
		// first card id.
		assertEquals(8, f.count(ItemFrame.class));
		assertEquals(1, f.count(Villager.class));
		assertEquals(100, t.hitframe.getItem().getDurability());
		// The entry follows Table's constructor order: name, world, direction, x, y, z, minimum
		// 10.0, limit 100.0, wall id 20, wall data 0, vip false.
		assertTrue(f.file("data.yml").contains("T1\nworld\nS\n0\n4\n0\n10.0\n100.0\n20\n0\nfalse"));
		f.cmd(op, "create T1");
		assertEquals("There is another table at this location!", f.told(op));
		op.teleport(new Location(f.world, 20.5, 4, 0.5, 90, 0));
		f.cmd(op, "createvip T1");
		// A second table given a taken name gets the suffix "(2)". Its VIP top has data 11 where
		// the plain table has 14.
		assertEquals("T1(2)", f.table(1).name);
		assertTrue(f.table(1).vip);
		assertEquals(11, f.block(19, 4, 0).getData());
	}

	@Test
	public void undoPutsBackTheBlocks() throws Exception {
		f = new Fake().start();
		op = f.player("Op", true);
		// The block at 0,5,3 sits in the wall row and holds id 1 before create. Undo must put it
		// back, clear the top, remove every entity and drop the table.
		f.set(0, 5, 3, 1, 0);
		f.cmd(op, "create T1");
		f.cmd(op, "undo");
		assertEquals(1, f.id(0, 5, 3));
		assertEquals(0, f.id(0, 4, 1));
		assertEquals(0, f.entities.size());
		assertEquals(0, f.bj.fm.table.length);
		f.cmd(op, "undo");
		assertTrue(f.told(op).endsWith("There is nothing in this world to undo!"));
		f.cmd(op, "create T1");
		op.teleport(new Location(f.world, 20.5, 4, 0.5, 0, 0));
		f.cmd(op, "create T2");
		// delete removes T2, where op now stands. After that, undo finds nothing even though T1
		// stands, and T1 stays the first table.
		f.cmd(op, "delete");
		f.cmd(op, "undo"); //T1 is not the table to undo.
		assertTrue(f.told(op).endsWith("There is nothing in this world to undo!"));
		assertEquals("T1", f.table(0).name);
	}

	@Test
	public void deleteAndForcedelete() throws Exception {
		table();
		// delete clears the blocks and entities.
		f.cmd(op, "delete");
		assertEquals("Table deleted.", f.told(op));
		assertEquals(0, f.id(0, 4, 1));
		assertEquals(0, f.entities.size());
		f.cmd(op, "create T2");
		Villager dealer = f.table(0).villager;
		// forcedelete also drops the table from the list and makes its old dealer mortal again in
		// the listener.
		f.cmd(op, "forcedelete");
		assertEquals(0, f.bj.fm.table.length);
		assertFalse(f.listener.isImmortal(dealer));
		assertEquals(0, f.id(0, 4, 1));
	}

	@Test
	public void colorSetblockAndSetwall() throws Exception {
		table();
		f.cmd(op, "color light blue");
		// The colour name arrives as three arguments and sets the top's data to 3. setblock and
		// setwall take id:data.
		assertEquals(3, f.block(2, 4, 2).getData());
		f.cmd(op, "setblock 1:1");
		assertEquals(1, f.id(-2, 4, 1));
		f.cmd(op, "setwall 5:2");
		assertEquals(5, f.id(-3, 4, 3));
		assertEquals(2, f.block(3, 6, 3).getData());
		// The wall now holds id 5 with data 2. The block at lateral 0 and depth 3, which setWall
		// skips below its top row, keeps id 71.
		assertEquals(71, f.id(0, 4, 3));
		assertTrue(f.file("data.yml").contains("\n5\n2\nfalse"));
		f.told(op);
		f.cmd(op, "color nope");
		f.cmd(op, "setblock 6");
		f.cmd(op, "setblock 5-2");
		f.cmd(op, "setwall 1");
		// The messages come in the order of the four commands: an unknown colour, a refused block,
		// a top the same as the wall, and a wall id given without data, which is accepted.
		assertEquals("There is no color named \"nope\".\nYou can't use this block!\nYou can't use the same block for the table and the wall.\n"
				+ "The wall is now made of the block with the ID 1.", f.told(op));
	}

	@Test
	public void setlimitAndSetminimum() throws Exception {
		table();
		// setlimit 50 keeps the minimum of 10 and writes 50 after it in data.yml.
		f.cmd(op, "setlimit 50");
		assertEquals("The new table limit is 50.0.", f.told(op));
		assertTrue(f.file("data.yml").contains("\n10.0\n50.0\n"));
		f.cmd(op, "setminimum 20");
		// setminimum 20 also sets the limit to 20 × 10 = 200 through Table.setMinimum. After that,
		// setlimit 15 fails because 15 is not above 20.
		assertEquals("The new table minimum is 20.0 and the new limit is 200.0.", f.told(op));
		f.cmd(op, "setlimit 15");
		assertEquals("The limit has to be higher than the minimum or 0!\nTable Minimum: 20.0", f.told(op));
	}

	@Test
	public void aVipTableSeatsOnlyVips() throws Exception {
		table();
		// togglevip rewrites the free seat signs with a VIP line.
		f.cmd(op, "togglevip");
		assertEquals("The table is now a VIP table.", f.told(op));
		assertTrue(f.line(0, 4, 0, 1).contains("[VIP]"));
		Player p = seated("P", 0);
		// P is not VIP, since no Fake player holds blackjack.vip. Once the console adds P to the
		// VIP list, his click joins.
		assertEquals("You have to be a VIP to play at this table!", f.told(p));
		f.cmd(f.console(), "addvip P");
		f.click(p, 0, 4, 0);
		assertTrue(f.told(p).startsWith("You joined the game."));
		// Toggled from the console by table name, the reply goes to the log and free signs lose
		// their VIP line.
		f.cmd(f.console(), "togglevip T1");
		assertTrue(f.log.contains("The table is no longer a VIP table."));
		assertEquals("", f.line(1, 4, 0, 1));
	}

	@Test
	public void vipList() throws Exception {
		f = new Fake().start();
		op = f.player("Op", true);
		f.cmd(op, "addvip Bob");
		f.cmd(op, "addvip Bob");
		f.cmd(op, "viplist");
		// A second addvip leaves one entry, so the list counts 1 VIP.
		assertEquals("The player is now VIP.\nThe player is already on the VIP list.\nVIP list (1 VIPs):\nBob", f.told(op));
		assertTrue(f.file("viplist.yml").contains("\nBob"));
		f.cmd(op, "isvip Bob");
		// Bob has no player in Fake, so the plugin cannot check his permission and says so.
		assertTrue(f.told(op).startsWith("Bob is VIP because he/she is on the VIP list. Couldn't check"));
		f.cmd(op, "removevip Bob");
		assertEquals("The player is no longer VIP.", f.told(op));
		f.cmd(f.console(), "addvip Al");
		f.cmd(f.console(), "isvip Al");
		f.cmd(f.console(), "removevip Al");
		assertTrue(f.log.contains("Al is VIP because he/she is on the VIP list. Couldn't check if he/she has the vip permission, because the Player isn't online."));
		assertTrue(f.log.contains("The player is no longer VIP."));
	}

	@Test
	public void joinDealsTwoCardsForTheMinimum() throws Exception {
		table();
		Player p = seated("P", 0);
		// Joining takes the minimum of 10 (1000 to 990). The player gets a card map in slot 1
		// while slot 2 stays empty, and the dealer fills his first frame only.
		assertEquals("You joined the game.\nYou joined a new round.", f.told(p));
		assertEquals(990, f.money.get("P"), 0);
		assertEquals(Material.MAP, p.getInventory().getItem(1).getType());
		assertNull(p.getInventory().getItem(2));
		assertEquals("Stake: 10.0", f.line(0, 4, 0, 1));
		assertTrue(f.line(0, 4, 0, 2).startsWith("Score: "));
		assertEquals(Material.MAP, t.frames[0].getItem().getType());
		assertEquals(Material.AIR, t.frames[1].getItem().getType());
	}

	@Test
	public void aRoundIsPlayedHitAndStay() throws Exception {
		table();
		// The rigged cards are drawn in the order given, with the last one as the hit.
		Fake.rig(t, "C7", "D9", "H2", "ST", "HT");
		Player p = seated("P", 0);
		f.hit(p, t);
		// The hit card lands in slot 2 as map 144.
		assertEquals(144, p.getInventory().getItem(2).getDurability()); //ST
		assertEquals("Score: 21", f.line(0, 4, 0, 2));
		f.told(p);
		f.click(p, 0, 4, 1);
		assertEquals("Your score: 21\nDealer's score: 17\nYou win. :)", f.told(p));
		// P's 21 beats the dealer's 17, so the win pays 20 back on the stake of 10 that was taken:
		// 990 + 20 = 1010.
		assertEquals(1010, f.money.get("P"), 0);
		assertEquals(Material.MAP, t.frames[1].getItem().getType());
		f.click(p, 0, 4, 0);
		assertEquals("You joined a new round.", f.told(p));
		// Clicking the seat again starts a new round and takes another 10.
		assertEquals(1000, f.money.get("P"), 0);
	}

	@Test
	public void aNewStakeCountsFromTheNextRound() throws Exception {
		table();
		Fake.rig(t, "C7", "D9", "H8", "ST");
		Player p = seated("P", 0);
		f.cmd(p, "stake 20");
		// The sign shows the new stake at once, but the running round keeps its stake of 10.
		assertTrue(f.line(0, 4, 0, 1).endsWith("20.0"));
		f.click(p, 0, 4, 1);
		assertEquals(1000, f.money.get("P"), 0); //A push gives back the stake of 10.
		Fake.rig(t, "C7", "D9", "H8", "ST");
		f.click(p, 0, 4, 0);
		// The next round takes 20, so 1000 becomes 980, and the second push returns it to 1000.
		assertEquals(980, f.money.get("P"), 0);
		f.click(p, 0, 4, 1);
		assertEquals(1000, f.money.get("P"), 0);
	}

	@Test
	public void anIdlePlayerStaysBySelf() throws Exception {
		// With autostay 2, Table.tick makes a seat stay once two seconds pass without an action.
		table("autostay", "2");
		Player p = seated("P", 0);
		f.timers.get(0).run(); //a second on the server thread
		assertFalse(t.bj.seat[1].stay);
		f.timers.get(0).run();
		// After the second run, ticks minus the last action's tick reaches 2, so Stay ends P's
		// round and he is told the scores.
		assertTrue(t.bj.seat[1].end);
		assertTrue(f.told(p).contains("Your score: "));
	}

	@Test
	public void leaveAndQuitFreeTheSeat() throws Exception {
		table();
		Player p = seated("P", 0);
		// leave resets the seat sign, takes the card from slot 0 and lowers the player count to 0.
		f.cmd(p, "leave");
		assertTrue(f.told(p).endsWith("You left the table."));
		assertEquals("--New Game--", f.line(0, 4, 0, 2));
		assertNull(p.getInventory().getItem(0));
		assertEquals(0, f.bj.fm.players);
		p = seated("Q", 1);
		// Quitting frees seat 1 as well, and getTable no longer finds Q.
		f.listener.OnPlayerQuitEvent(new PlayerQuitEvent(p, ""));
		assertNull(f.bj.fm.getTable(p));
		assertEquals("--New Game--", f.line(1, 4, 0, 2));
	}

	@Test
	public void teleportToATable() throws Exception {
		table();
		op.teleport(new Location(f.world, 20.5, 4, 0.5, 180, 0));
		// An unnamed table is named Table2.
		f.cmd(op, "create");
		Player p = f.player("P", false);
		f.cmd(p, "tp T1");
		// Table.getLocation puts P one block in front of the middle seat, at the block centre,
		// facing yaw 0.
		assertEquals(new Location(f.world, 0.5, 4, -0.5, 0, 0), p.getLocation());
		f.cmd(p, "2");
		// "/bj 2" goes to the second table. It faces north, so its fz is -1 and depth -1 moves z
		// from 0 to 1, which gives 1.5 at the block centre.
		assertEquals(new Location(f.world, 20.5, 4, 1.5, 180, 0), p.getLocation());
		f.cmd(p, "join");
		assertEquals(-0.5, p.getLocation().getZ(), 0);
		f.cmd(p, "nope");
		assertEquals("You were teleported to T1.\nYou were teleported to Table2.\nYou were teleported to T1.\nNo such command or table!", f.told(p));
	}

	@Test(timeout = 20000)
	public void keptInventoriesComeBackAfterLeaveAndCrash() throws Exception {
		table("emptyInv", "false");
		Player p = f.player("P", false);
		p.getInventory().addItem(new ItemStack(Material.STONE, 5));
		p.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
		// On join the stone and helmet are stored away, a card takes slot 0, and the index's
		// second line names P.
		f.click(p, 0, 4, 0);
		assertEquals(Material.MAP, p.getInventory().getItem(0).getType());
		assertNull(p.getInventory().getArmorContents()[3]);
		assertEquals("P", f.file("inventories/data.yml").split("\n")[1]);
		// leave restores both items and deletes P.yml.
		f.cmd(p, "leave");
		assertEquals(new ItemStack(Material.STONE, 5), p.getInventory().getItem(0));
		assertEquals(Material.IRON_HELMET, p.getInventory().getArmorContents()[3].getType());
		assertFalse(new File(f.dir, "inventories/P.yml").exists());
		f.click(p, 0, 4, 0);
		// Starting again while P is seated leaves his file in place, so the plugin logs that
		// inventories wait for restoreall.
		f.start(); //after a crash
		assertTrue(f.log.contains("There are inventories to restore!"));
		f.cmd(op, "restoreall");
		assertEquals(new ItemStack(Material.STONE, 5), p.getInventory().getItem(0));
		assertFalse(f.file("inventories/data.yml").contains("\nP\n"));
		f.click(p, 0, 4, 0);
		// P.yml holds "{", which is not valid YAML, so restoring after leave fails and restoreall
		// keeps P in the index.
		Files.write(new File(f.dir, "inventories/P.yml").toPath(), "{".getBytes()); //It can't be read back.
		f.cmd(p, "leave");
		f.cmd(op, "restoreall");
		assertTrue(f.file("inventories/data.yml").contains("\nP\n"));
		// An index cut off before its end marker still yields P on the next start.
		Files.write(new File(f.dir, "inventories/data.yml").toPath(), "Do not change\nP".getBytes()); //cut off before #End
		f.start();
		assertEquals(java.util.List.of("P"), f.bj.fm.inventories);
		Player q = f.player("Q", false);
		q.getInventory().addItem(new ItemStack(Material.DIRT));
		// A directory at Q.yml makes storing fail. Q keeps his dirt, is not charged and the seat
		// stays free.
		new File(f.dir, "inventories/Q.yml").mkdirs(); //It can't be written.
		f.click(q, 1, 4, 0);
		assertEquals("An error occured while storing your inventory.", f.told(q));
		assertEquals(new ItemStack(Material.DIRT), q.getInventory().getItem(0));
		assertEquals(1000, f.money.get("Q"), 0);
		assertEquals("--New Game--", f.line(1, 4, 0, 2));
	}

	@Test
	public void reloadAndCleardata() throws Exception {
		table();
		// reload must read the edited minimum of 25 and the VIP list file written by hand.
		f.config("standardTableMinimum", "25");
		Files.write(new File(f.dir, "viplist.yml").toPath(), "#VIPs: \nZed".getBytes());
		f.cmd(op, "reload");
		assertEquals("Config and VIP list reloaded.", f.told(op));
		assertEquals(25, f.bj.fm.standardTableMinimum, 0);
		assertTrue(f.bj.fm.vips.contains("Zed"));
		f.cmd(op, "cleardata");
		// cleardata rewrites data.yml with no tables.
		assertTrue(f.file("data.yml").endsWith("\n0\nTables\n0\nEnd"));
	}

	@Test
	public void theTableAndItsPlayersAreProtected() throws Exception {
		table();
		Player p = seated("P", 0);
		// By Table.containsBlock, 0,4,1 is depth 1 and inside the table, while 0,4,4 is depth 4
		// and outside it.
		BlockBreakEvent broken = new BlockBreakEvent(f.block(0, 4, 1), p), outside = new BlockBreakEvent(f.block(0, 4, 4), p);
		f.listener.OnBlockBreakEvent(broken);
		f.listener.OnBlockBreakEvent(outside);
		assertTrue(broken.isCancelled());
		assertFalse(outside.isCancelled());
		// Placing a block against the table top is cancelled as well.
		BlockPlaceEvent placed = new BlockPlaceEvent(f.block(1, 5, 1), null, f.block(1, 4, 1), null, p, true);
		f.listener.OnBlockPlaceEvent(placed);
		assertTrue(placed.isCancelled());
		HangingBreakEvent frame = new HangingBreakEvent(t.frames[3], RemoveCause.ENTITY);
		f.listener.OnHangingBreakEvent(frame);
		assertTrue(frame.isCancelled());
		ChunkUnloadEvent unload = new ChunkUnloadEvent(f.chunk); //Its dealer and frames stay the table's.
		f.listener.OnChunkUnloadEvent(unload);
		assertTrue(unload.isCancelled());
		// Damage to the dealer, to a seated player and to the hit frame is cancelled.
		for (org.bukkit.entity.Entity e : new org.bukkit.entity.Entity[] { t.villager, p, t.hitframe }) {
			EntityDamageEvent hurt = new EntityDamageEvent(e, DamageCause.ENTITY_ATTACK, 1.0);
			f.listener.OnEntityDamageEvent(hurt);
			assertTrue(hurt.isCancelled());
		}
	}

	@Test
	public void updateCheckAndAutoUpdate() throws Exception {
		// A local HTTP server on a free port answers the files path with two entries, and Update
		// takes the last one.
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String host = "http://127.0.0.1:" + api.getAddress().getPort();
		api.createContext("/", x -> {
			// Every other path answers "jar", which autoUpdate must write to
			// plugins/update/Blackjack.jar under the working directory.
			byte[] body = (x.getRequestURI().getPath().equals("/servermods/files") ? "[{\"name\": \"Blackjack v1.1\"}, {\"name\": \"Blackjack v9.9\", \"downloadUrl\": \"" + host + "/jar\"}]" : "jar").getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		api.start();
		System.setProperty("blackjack.updateHost", host);
		File update = new File("plugins/update/Blackjack.jar");
		try {
			f = new Fake().start();
			assertTrue(f.log.contains("A new version of Blackjack (v.9.9) was released."));
			f.config("autoUpdate", "true");
			f.start();
			assertEquals("jar", new String(Files.readAllBytes(update.toPath())));
		} finally {
			api.stop(0);
			System.setProperty("blackjack.updateHost", "http://127.0.0.1:9");
			update.delete();
			update.getParentFile().delete();
			update.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void debugChatCommands() throws Exception {
		f = new Fake().start();
		Player p = f.player("P", false);
		for (String line : new String[] { "bj debug info", "bj debug changeMoney 50", "bj debug giveItem 1 3" })
			f.listener.debug(new AsyncPlayerChatEvent(true, p, line, new HashSet<Player>()));
		assertEquals("Blackjack info:\n - Plugin version: 1.2\n - Tables: 0\n - Currently playing players: 0\nReturned: true", f.told(p));
		assertEquals(1050, f.money.get("P"), 0);
		// changeMoney 50 gives 1050, and giveItem 1 3 puts a stack of 3 stone into slot 0.
		assertEquals(new ItemStack(Material.STONE, 3), p.getInventory().getItem(0));
		EntityDamageEvent hurt = new EntityDamageEvent(p, DamageCause.ENTITY_ATTACK, 1.0);
		f.listener.OnEntityDamageEvent(hurt);
		assertFalse(hurt.isCancelled()); //Debug lines make no one immortal.
	}

	@Test
	public void invclear() throws Exception {
		f = new Fake().start();
		op = f.player("Op", true);
		op.getInventory().addItem(new ItemStack(Material.STONE));
		// invclear empties op's own inventory.
		f.cmd(op, "invclear");
		assertNull(op.getInventory().getItem(0));
		assertEquals("Inventory cleared.", f.told(op));
	}

	@Test
	public void tablesComeBackAfterARestart() throws Exception {
		table();
		ItemFrame first = t.frames[0];
		// onDisable removes the dealer, but the frames stay among Fake's entities.
		f.bj.onDisable();
		assertEquals(0, f.count(Villager.class));
		f.start();
		assertEquals("T1", f.table(0).name);
		// After the restart, the table finds the very same frame entity again and spawns one new
		// dealer.
		assertSame(first, f.table(0).frames[0]);
		assertNotNull(f.table(0).hitframe);
		assertEquals(1, f.count(Villager.class));
		f.bj.onDisable();
		f.worldLoaded = false;
		f.start();
		// With the world gone, the table loads with enabled false and teleporting to it is
		// refused.
		assertFalse(f.table(0).enabled);
		f.cmd(op, "tp T1");
		assertEquals("This table isn't available!", f.told(op));
	}
}
