/*
 * Checks Blackjack's game rules, its config and VIP-list files, and the messages that refuse bad
 * commands and sign clicks, by driving a Fake server. Each test builds its own Fake, through
 * WithTable.table() or new Fake().start(). It then acts as players with f.cmd and f.click and
 * reads their chat with f.told, which returns the messages since the last call joined by newlines.
 * A bare f.told call drops replies the test doesn't check, so later asserts see only new messages.
 */
package am.progr.schmailzl.Blackjack;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends WithTable {

	@Test
	public void aRoundPaysByItsOutcome() throws Exception {
		table();
		Player p = f.player("P", false);
		// Matching the expected results, each list deals the dealer's first card, then the
		// player's two and any hits, then the rest to the dealer: in "CT D9 H8 S9" the player
		// stands on D9 H8 = 17 while the dealer's CT S9 makes 19, so he loses his 10.
		Object[][] rounds = { //The cards in the order they are drawn, the player's hits, what he wins or loses with a stake of 10.
				{ "C7 D9 HT ST", 0, 10 }, //19 against 17: 2x
				{ "C7 HA DK ST", 0, 15 }, //blackjack: 2.5x
				{ "C7 D9 H8 ST", 0, 0 }, //push: 1x
				{ "C7 DT H6 SK ST", 1, -10 }, //bust
				{ "C6 DT H8 ST SK", 0, 10 }, //the dealer busts
				{ "CA HA DK SK", 0, 0 }, //both have a blackjack
				{ "CT D9 H8 S9", 0, -10 } }; //the dealer's 19 against 17
		for (Object[] round : rounds) {
			Fake.rig(t, ((String) round[0]).split(" "));
			// The check is a difference from the balance before the round, so it doesn't depend on
			// what earlier rounds won or lost.
			double before = f.money.get("P");
			// The sign at 0 4 0 joins and deals, and the sign at 0 4 1 stands and ends the round,
			// after which the money has been settled.
			f.click(p, 0, 4, 0);
			for (int n = 0; n < (int) round[1]; n++)
				f.hit(p, t);
			f.click(p, 0, 4, 1);
			assertEquals((String) round[0], (int) round[2], f.money.get("P") - before, 0);
		}
	}

	@Test
	public void acesCountOneWhileTheHandIsOver21() {
		// Only cards, count and aces are filled in by hand before givePoints, so the Seat is built
		// with nulls.
		Seat s = new Seat(null, null, null);
		// Worked: HA SA D9 is 11+1+9 = 21, four aces are 11+1+1+1 = 14, HA SA CK DK is still 22
		// with every ace as 1, and "--", what an empty deck draws, adds nothing to D5.
		String[][] hands = { { "HA", "SA", "D9" }, { "HA", "SK" }, { "HA", "SA", "CA", "DA" }, { "HA", "S9", "CK" }, { "HA", "SA", "CK", "DK" }, { "D5", "--" } };
		int[] points = { 21, 21, 14, 20, 22, 5 };
		for (int n = 0; n < hands.length; n++) {
			// Arrays.copyOf pads the hand with nulls to seven slots, and count marks how many of
			// them are real cards.
			s.cards = Arrays.copyOf(hands[n], 7);
			s.count = hands[n].length;
			s.aces = (int) Arrays.stream(hands[n]).filter(c -> c.endsWith("A")).count();
			assertEquals(String.join(" ", hands[n]), points[n], s.givePoints());
		}
	}

	@Test
	public void aDeckHoldsEachCardSixTimes() {
		DECK d = new DECK();
		Map<String, Integer> counts = new HashMap<>();
		// 312 draws are six decks of 52.
		for (int n = 0; n < 312; n++)
			counts.merge(d.DrawCard(), 1, Integer::sum);
		assertEquals(52, counts.size());
		assertTrue(counts.values().stream().allMatch(c -> c == 6));
		// Once all 312 cards are drawn, the deck gives "--" instead of throwing or refilling.
		assertEquals("--", d.DrawCard());
	}

	@Test
	public void configDataAndVipListRoundTrips() throws Exception {
		f = new Fake();
		// The comma is expected to load as 2.5, although isDouble rejects "1,5" further down.
		f.config("standardTableMinimum", "2,5");
		f.config("autostay", "-1");
		f.config("standardTableBlockID", "6"); //not solid
		// Expected back: the non-solid 6 is replaced by 35 with data 14, and the VIP wall 35:11 by
		// 95, whose data 15 shows on the table read back below.
		f.config("vipWallBlockID", "35");
		f.config("vipWallBlockDataValue", "11"); //the VIP table's block
		// The list holds a comment line, padded names and a blank line, and is expected to read as
		// just Al and Bo.
		Files.write(new File(f.dir, "viplist.yml").toPath(), "#VIPs: \n Al \n\nBo".getBytes());
		f.start();
		FileManager fm = f.bj.fm;
		assertEquals(2.5, fm.standardTableMinimum, 0);
		assertEquals(-1, fm.autostay);
		assertEquals(35, fm.standardTableBlockID);
		assertEquals(14, fm.standardTableBlockDataValue);
		assertEquals(95, fm.vipWallBlockID);
		assertEquals(Arrays.asList("Al", "Bo"), fm.vips);
		// The op stands at 20.5 4 0.5 with yaw 270, which faces east in Minecraft, so the VIP
		// table is expected at block 20 4 0 facing E.
		op = f.player("Op", true, 20.5, 4, 0.5, 270);
		f.cmd(op, "createvip V");
		f.cmd(op, "setlimit 0");
		// Cy is added straight to the list and saved, then the restart reads the table and the VIP
		// list back from the files.
		fm.vips.add("Cy");
		fm.saveVIPs();
		f.start();
		Table v = f.table(0);
		assertEquals("V world E 20 4 0 2.5 0.0 95 15 true", String.join(" ", v.name, v.worldname, "" + v.direction, "" + v.x, "" + v.y, "" + v.z, "" + v.minimum, "" + v.limit, "" + v.wallID, "" + v.wallData, "" + v.vip));
		assertEquals(Arrays.asList("Al", "Bo", "Cy"), f.bj.fm.vips);
	}

	@Test
	public void anOldConfigIsUpdated() throws Exception {
		f = new Fake();
		// The old file says version 1.0 and lacks most keys. Starting is expected to raise the
		// version to 1.2, add the VIP wall keys, keep its minimum of 5 and default enableVIPlist
		// to true.
		Files.write(new File(f.dir, "config.yml").toPath(), "#old\nversion: 1.0\nstandardTableMinimum: 5\nemptyInv: true".getBytes());
		f.start();
		String config = f.file("config.yml");
		assertTrue(config.contains("version: 1.2\n"));
		assertTrue(config.contains("\nvipWallBlockID: 95\nvipWallBlockDataValue: 15\n"));
		assertEquals(5, f.bj.fm.standardTableMinimum, 0);
		assertTrue(f.bj.fm.enableVIPlist);
	}

	@Test
	public void setLimitRefusesTheMinimumAndZeroRemovesIt() throws Exception {
		table();
		// 10 is the table minimum, so it is refused and the limit stays at the starting 100.
		assertFalse(t.setLimit(10));
		assertEquals(100, t.limit, 0);
		// A negative value is accepted and stored as 0, while 11, one above the minimum, is kept
		// as given.
		assertTrue(t.setLimit(-1));
		assertEquals(0, t.limit, 0);
		assertTrue(t.setLimit(11));
		assertEquals(11, t.limit, 0);
	}

	@Test
	public void numbersAndColours() throws Exception {
		f = new Fake().start();
		for (String s : new String[] { "3", "-2", "+7" })
			assertTrue(s, f.bj.isInteger(s) && f.bj.isDouble(s));
		for (String s : new String[] { "1.5", "", "x" })
			assertFalse(s, f.bj.isInteger(s));
		assertTrue(f.bj.isDouble("-2.5"));
		// isDouble needs digits on both sides of the point and takes no comma.
		for (String s : new String[] { ".5", "5.", "1,5" })
			assertFalse(s, f.bj.isDouble(s));
		Method color = Blackjack.class.getDeclaredMethod("getColor", String.class, String.class);
		color.setAccessible(true);
		// A two-word colour comes as two arguments; a one-word one is passed with "#-1" as the
		// second, and an unknown name yields -1.
		assertEquals(3, color.invoke(f.bj, "light", "blue"));
		assertEquals(7, color.invoke(f.bj, "grey", "#-1"));
		assertEquals(13, color.invoke(f.bj, "dark-green", "#-1"));
		assertEquals(-1, color.invoke(f.bj, "nope", "#-1"));
	}

	@Test
	public void commandsRefuse() throws Exception {
		f = new Fake().start();
		op = f.player("Op", true);
		Player p = f.player("P", false);
		// A non-op gets the same refusal for every admin command, with or without arguments.
		for (String c : "setup,invclear,getcard HA,create,createvip,togglevip,undo,color red,setblock 1,setwall 1,setlimit 5,setminimum 5,delete,forcedelete,restoreall,addvip X,removevip X,reload,cleardata".split(",")) {
			f.cmd(p, c);
			assertEquals(c, "You don't have permission!", f.told(p));
		}
		for (String c : "stake,isvip,getcard,color,setblock,setwall,setlimit,setminimum,addvip,removevip,tp".split(",")) {
			f.cmd(op, c);
			assertTrue(c, f.told(op).matches("(?s)(Usage|Too few arguments).*"));
		}
		// The op stands where no table exists yet, so commands that act on the table at his
		// position fail.
		for (String c : "color red,setblock 1,setwall 1,setlimit 5,setminimum 5,delete,forcedelete,togglevip".split(",")) {
			f.cmd(op, c);
			assertEquals(c, "There is no table at your location!", f.told(op));
		}
		f.cmd(op, "togglevip nope");
		assertEquals("There is no table named \"nope\".", f.told(op));
		// After T1 exists, four commands with bad numbers are sent, and their replies are checked
		// together below in the order sent.
		f.cmd(op, "create T1");
		f.told(op);
		f.cmd(op, "setlimit x");
		f.cmd(op, "setminimum x");
		f.cmd(op, "setblock a:b");
		f.cmd(op, "setwall 1 b");
		f.cmd(p, "stake 20");
		assertEquals("You haven't joined any table!", f.told(p));
		assertEquals("The limit has to be a number!\nThe minimum has to be a number!\nBoth arguments have to be integers!\nBoth arguments have to be integers!", f.told(op));
		// After joining, 5 is below the minimum of 10 and 500 is above the limit of 100.
		f.click(p, 0, 4, 0);
		f.told(p);
		f.cmd(p, "stake x");
		f.cmd(p, "stake 5");
		f.cmd(p, "stake 500");
		assertEquals("Your stake has to be a number!\nYour stake has to be greater than the table minimum!\nYour stake is above the table limit!", f.told(p));
	}

	@Test
	public void joiningIsRefused() throws Exception {
		table();
		// P sits at the sign at 0 4 0. Full, Poor and None try the free sign at 1 4 0, and Late
		// tries P's.
		seated("P", 0);
		Player full = f.player("Full", false), poor = f.player("Poor", false), none = f.player("None", false), late = f.player("Late", false);
		full.getInventory().addItem(new ItemStack(Material.STONE));
		f.money.put("Poor", 5.0);
		f.money.remove("None");
		for (Player q : new Player[] { full, poor, none })
			f.click(q, 1, 4, 0);
		f.click(late, 0, 4, 0);
		assertEquals("Your inventory has to be empty!", f.told(full));
		assertEquals("You don't have enough money to join this table!", f.told(poor));
		assertEquals("You don't own an economy account!", f.told(none));
		assertEquals("This sign is used by another player.", f.told(late));
		// Late's refused click takes none of his 1000.
		assertEquals(1000, f.money.get("Late"), 0);
		assertEquals(2, t.bj.seatnr);
	}

	@Test
	public void isvipAnswersWhyForAnOnlinePlayer() throws Exception {
		f = new Fake().start();
		op = f.player("Op", true);
		f.player("P", false);
		f.player("V", false);
		f.cmd(op, "addvip V");
		f.told(op);
		f.cmd(op, "isvip P");
		f.cmd(op, "isvip V");
		assertEquals("P isn't VIP.\nV is VIP because he/she is on the VIP list.", f.told(op));
	}

	@Test
	public void fiveSeatedPlayOnWhenTheThirdLeaves() throws Exception {
		table();
		Player[] p = new Player[5];
		// Seats run from x -2 to 2, so p[2] sits at the sign at x 0.
		for (int n = 0; n < 5; n++)
			p[n] = seated("P" + n, n - 2);
		f.cmd(p[2], "leave");
		// After p[2] leaves, the other four stand, and each is expected to get a score, so the
		// round ends without him.
		for (int n : new int[] { 0, 1, 3, 4 })
			f.click(p[n], n - 2, 4, 1);
		for (int n : new int[] { 0, 1, 3, 4 })
			assertTrue(f.told(p[n]).contains("Your score: "));
		assertEquals(5, t.bj.seatnr);
	}

	@Test
	public void aSignInUseIsNotTakenForTheNextRound() throws Exception {
		table();
		Player p = seated("P", 0), q = seated("Q", 1);
		f.click(p, 0, 4, 1);
		f.click(q, 1, 4, 1);
		f.told(p);
		double before = f.money.get("P");
		// After both stood, P clicks Q's sign for the next round; this is refused, costs nothing
		// and leaves P bound to his own sign at 0 4 0.
		f.click(p, 1, 4, 0);
		assertEquals("This sign is used by another player.", f.told(p));
		assertEquals(before, f.money.get("P"), 0);
		assertSame(f.block(0, 4, 0).getState(), t.bj.seat[t.bj.getSeatIndex(p)].sign);
	}
}
