/*
 * Moves a player's inventory and armor into a YAML file named after the player under the plugin's
 * data folder, and back again. storeInv saves the file first and only then empties the player.
 * restoreInv loads the file, hands the items back and deletes the file. restoreFromFile wraps
 * restoreInv and turns its checked exceptions into a false result.
 */
package am.progr.schmailzl.Blackjack;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

//Keeps a player's inventory in inventories/<player>.yml while he plays.
public class InventoryManager {

	private JavaPlugin pl;

	public InventoryManager(JavaPlugin plugin) {
		pl = plugin;
	}

	private static File getFile(JavaPlugin pl, Player p) {
		return new File(pl.getDataFolder(), "inventories/" + p.getName() + ".yml");
	}

	public void storeInv(Player p) throws IOException {
		YamlConfiguration inv = new YamlConfiguration();
		inv.set("inventory", Arrays.asList(p.getInventory().getContents()));
		inv.set("armor", Arrays.asList(p.getInventory().getArmorContents()));
		// Saving comes before the clearing below, so if the save throws an IOException the method
		// stops there and the player keeps his items.
		inv.save(getFile(pl, p));
		p.getInventory().clear();
		p.getInventory().setArmorContents(new ItemStack[4]);
	}

	public void restoreInv(Player p) throws IOException, InvalidConfigurationException {
		File f = getFile(pl, p);
		YamlConfiguration inv = new YamlConfiguration();
		inv.load(f);
		p.getInventory().setContents(inv.getList("inventory").toArray(new ItemStack[0]));
		p.getInventory().setArmorContents(inv.getList("armor").toArray(new ItemStack[0]));
		// The file is deleted only after both lists have been set on the player. If load throws,
		// the file stays in place for a later restore.
		f.delete();
	}

	//False, if the inventory couldn't be restored; it is kept in its file then.
	public static boolean restoreFromFile(JavaPlugin pl, Player p) {
		try {
			new InventoryManager(pl).restoreInv(p);
			return true;
		}
		catch (IOException | InvalidConfigurationException e) {
			e.printStackTrace();
			return false;
		}
	}
}
