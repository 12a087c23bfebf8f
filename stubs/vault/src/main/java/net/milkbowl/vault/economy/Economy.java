// Stand-in for Vault and an economy plugin: only the Economy members that Blackjack calls.
package net.milkbowl.vault.economy;

public interface Economy {

	boolean hasAccount(String playerName);

	double getBalance(String playerName);

	EconomyResponse withdrawPlayer(String playerName, double amount);

	EconomyResponse depositPlayer(String playerName, double amount);
}
