package am.progr.schmailzl.Blackjack;

import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A table that Blackjack.create() built. Its blocks are found by two offsets from the seat row: lateral
 * (the seats run from -2 to 2, the wall from -3 to 3) and depth (seats 0, table top 1 and 2, wall 3),
 * turned by the direction the creator faced.
 */
public class Table {

	public String name, worldname;
	public char direction;
	public int x, y, z, wallID, wallData, ticks;
	public double minimum, limit, maxMultiplier;
	public boolean vip, enabled;
	public Economy econ;
	public FileManager fm;
	public Listeners listener;
	public GAME bj;
	public Sign sign; //The dealer's sign.
	public ItemFrame[] frames = new ItemFrame[7]; //The dealer's cards, in the order create() hangs them.
	public ItemFrame hitframe;
	public Villager villager;
	private Sign[] signs = new Sign[5];
	private JavaPlugin pl;
	private World world;
	private int fx, fz; //One block deeper into the table.
	private boolean running; //True while the table timer counts.

	public Table(List<World> worlds, Economy econ, FileManager fm, String name, String worldname, char direction, int x, int y, int z, JavaPlugin pl, Listeners listener, double minimum, double limit, double maxMultiplier, int wallID, int wallData, boolean vip) {
		this.econ = econ;
		this.fm = fm;
		this.name = name;
		this.worldname = worldname;
		this.direction = direction;
		this.x = x;
		this.y = y;
		this.z = z;
		this.pl = pl;
		this.listener = listener;
		this.minimum = minimum;
		this.limit = limit;
		this.maxMultiplier = maxMultiplier;
		this.wallID = wallID;
		this.wallData = wallData;
		this.vip = vip;
		// Unit step one block deeper, for example 'S' gives fx 0, fz 1 and 'W' gives fx -1, fz 0;
		// exactly one of them is non-zero.
		fx = direction == 'E' ? 1 : direction == 'W' ? -1 : 0;
		fz = direction == 'S' ? 1 : direction == 'N' ? -1 : 0;
		if (worlds == null) //A new table stands in its creator's world.
			world = pl.getServer().getWorld(worldname);
		else
			for (World w : worlds)
				if (w.getName().equals(worldname))
					world = w;
		// Without its world a table keeps its data but gets no signs, frames or dealer, and the
		// game gets a null sign.
		enabled = world != null;
		int hit = fz != 0 ? -1 : 1; //The hit frame hangs right of the middle seat, the dealer's sign left of it.
		if (enabled) {
			for (int i = 0; i < 5; i++) {
				signs[i] = (Sign) block(i - 2, 0, 0).getState();
				freeSign(signs[i]);
			}
			sign = (Sign) block(-hit, 1, 2).getState();
			for (int i = 0; i < 7; i++)
				frames[i] = findFrame(i - 3, 2);
			hitframe = findFrame(hit, 1);
			// Turned 180 degrees from a player's yaw, so the dealer faces the seats.
			villager = world.spawn(location(0, 1, 2, getYaw() + 180), Villager.class);
			villager.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, Integer.MAX_VALUE, 10)); //The dealer stays behind the table.
			listener.immortal(true, villager);
		}
		bj = new GAME(sign, signs, this, fm.invManager);
		if (enabled)
			bj.seat[0].resetSign();
	}

	private Block block(int lateral, int up, int depth) {
		// Lateral runs along x for N/S tables and along z for E/W ones. For example, facing 'S' at
		// 0,4,0, lateral 2, up 0, depth 1 is block 2,4,1.
		return world.getBlockAt(x + lateral * fz + depth * fx, y + up, z + lateral * fx + depth * fz);
	}

	private Location location(int lateral, int up, int depth, float yaw) {
		Location loc = block(lateral, up, depth).getLocation().add(0.5, 0, 0.5);
		loc.setYaw(yaw);
		return loc;
	}

	//The yaw of a player who faces the table.
	private float getYaw() {
		return direction == 'W' ? 90 : direction == 'N' ? 180 : direction == 'E' ? 270 : 0;
	}

	//A frame hangs on the wall from the block in front of it.
	private ItemFrame findFrame(int lateral, int up) {
		Block b = block(lateral, up, 2);
		// All entities of the chunk are searched; null if no frame hangs there.
		for (Entity e : b.getChunk().getEntities())
			if (e instanceof ItemFrame && e.getLocation().getBlock().equals(b))
				return (ItemFrame) e;
		return null;
	}

	private void freeSign(Sign s) {
		s.setLine(0, "[Blackjack]");
		s.setLine(1, vip ? ChatColor.DARK_BLUE + "[VIP]" : "");
		s.setLine(2, "--New Game--");
		s.setLine(3, "");
		s.update();
	}

	public void giveCard(Player p, String card) {
		// The map's durability is the card's map id in this world.
		ItemStack map = new ItemStack(Material.MAP, 1, (short) ((Blackjack) pl).getMapData(worldname, card));
		// A player gets the card in his inventory; with no player it is the dealer's and goes into
		// the first empty frame.
		if (p != null) {
			p.getInventory().addItem(map);
			return;
		}
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] != null && frames[i].getItem().getType() == Material.AIR) {
				frames[i].setItem(map);
				return;
			}
		}
	}

	public void emptyFrames() {
		for (int i = 0; i < frames.length; i++)
			if (frames[i] != null)
				frames[i].setItem(null);
	}

	public boolean isUsed(Sign s, Player p) {
		// Seat 0 is skipped. With p null, every taken seat counts as a different player, so any
		// taken sign is reported used.
		for (int n = 1; n < bj.seatnr; n++)
			if (!bj.seat[n].p.equals(p) && bj.seat[n].sign.equals(s))
				return true;
		return false;
	}

	public void countPlayers(int n) {
		fm.players += n;
	}

	public void startTimer() {
		running = true;
		fm.startTimer();
	}

	public void stopTimer() {
		running = false;
	}

	//Called every second by the FileManager's timer: players who didn't act for autostay seconds stay.
	public void tick() {
		// Ticks advance only while the timer runs, so idle time between rounds is not counted.
		if (!running)
			return;
		ticks++;
		// An autostay of -1 turns automatic staying off; ticks still count.
		if (fm.autostay == -1)
			return;
		for (int n = 1; n < bj.seatnr; n++)
			if (!bj.seat[n].stay && !bj.seat[n].end && ticks - bj.seat[n].lastactionticks >= fm.autostay)
				bj.Stay(n);
	}

	public boolean containsBlock(Location loc) {
		int dx = loc.getBlockX() - x, dy = loc.getBlockY() - y, dz = loc.getBlockZ() - z;
		// This is block() run backwards; the bounds take in the seats, the table top and the wall,
		// up to two blocks high.
		int lateral = dx * fz + dz * fx, depth = dx * fx + dz * fz;
		return worldname.equals(loc.getWorld().getName()) && lateral >= -3 && lateral <= 3 && depth >= 0 && depth <= 3 && dy >= 0 && dy <= 2;
	}

	//In front of the middle seat, facing the table.
	public Location getLocation() {
		return location(0, 0, -1, getYaw());
	}

	public int[] getCoordinates() {
		return new int[] { x, y, z };
	}

	public void color(int color) {
		setBlock(35, color);
	}

	public void setBlock(int id, int data) {
		// Only the table top is changed: lateral -2 to 2 at depths 1 and 2, ten blocks.
		for (int i = -2; i <= 2; i++) {
			for (int depth = 1; depth <= 2; depth++) {
				block(i, 0, depth).setTypeId(id);
				block(i, 0, depth).setData((byte) data);
			}
		}
	}

	public int[] getBlockID() {
		// Block 0,0,1 stands for the whole table top.
		Block b = block(0, 0, 1);
		return new int[] { b.getTypeId(), b.getData() };
	}

	public void setWall(int id, int data) {
		for (int i = -3; i <= 3; i++) {
			for (int up = 0; up <= 2; up++) {
				if (i != 0 || up == 2) { //The door stays.
					block(i, up, 3).setTypeId(id);
					block(i, up, 3).setData((byte) data);
				}
			}
		}
		wallID = id;
		wallData = data;
		// The new wall is written to the data file at once.
		fm.saveData(false);
	}

	public boolean setLimit(double l) {
		// Any value of zero or less is stored as 0.
		if (l <= 0) {
			limit = 0;
			return true;
		}
		// The limit has to be strictly above the minimum; a refused value leaves the old limit.
		if (l <= minimum)
			return false;
		limit = l;
		return true;
	}

	public void setMinimum(double m) {
		minimum = m;
		// This replaces any limit set before, including 0; for example, minimum 20 with
		// maxMultiplier 10 gives 200.
		limit = m * maxMultiplier;
	}

	public void toggleVIP() {
		vip = !vip;
		// Only free signs are rewritten, so seated players keep their stake and score lines.
		for (int i = 0; i < signs.length; i++)
			if (signs[i] != null && !isUsed(signs[i], null))
				freeSign(signs[i]);
	}
}
