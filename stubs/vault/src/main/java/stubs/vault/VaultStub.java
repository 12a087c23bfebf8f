// Stand-in for Vault and an economy plugin: a plugin named Vault that registers an in-memory
// Economy. Each player who joins gets an account with the starting balance of config.yml.
package stubs.vault;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultStub extends JavaPlugin implements Listener, Economy {

	private final Map<String, Double> accounts = new HashMap<String, Double>();

	@Override
	public void onLoad() {
		getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
	}

	@Override
	public void onEnable() {
		getConfig().addDefault("startingBalance", 1000.0);
		getConfig().options().copyDefaults(true);
		saveConfig();
		getServer().getPluginManager().registerEvents(this, this);
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		String name = event.getPlayer().getName();
		if (!accounts.containsKey(name)) {
			accounts.put(name, getConfig().getDouble("startingBalance"));
			getLogger().info("Opened an account for " + name + ": " + accounts.get(name));
		}
	}

	public synchronized boolean hasAccount(String playerName) {
		return accounts.containsKey(playerName);
	}

	public synchronized double getBalance(String playerName) {
		Double balance = accounts.get(playerName);
		return balance == null ? 0 : balance;
	}

	public synchronized EconomyResponse withdrawPlayer(String playerName, double amount) {
		if (!hasAccount(playerName) || getBalance(playerName) < amount) {
			getLogger().info("Refused to withdraw " + amount + " from " + playerName + ": balance " + getBalance(playerName));
			// The answer carries only success or failure, while Vault's EconomyResponse also holds
			// the amount, the new balance, a response type and an error message.
			return new EconomyResponse(false);
		}
		return change(playerName, -amount, "Withdrew ");
	}

	public synchronized EconomyResponse depositPlayer(String playerName, double amount) {
		if (!hasAccount(playerName)) {
			getLogger().info("Refused to deposit " + amount + " to " + playerName + ": no account");
			return new EconomyResponse(false);
		}
		return change(playerName, amount, "Deposited ");
	}

	private EconomyResponse change(String playerName, double amount, String what) {
		accounts.put(playerName, getBalance(playerName) + amount);
		getLogger().info(what + Math.abs(amount) + " for " + playerName + ": balance " + getBalance(playerName));
		return new EconomyResponse(true);
	}
}
