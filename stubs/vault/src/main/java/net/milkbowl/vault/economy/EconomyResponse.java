// Stand-in for Vault and an economy plugin: the answer to a deposit or withdrawal.
package net.milkbowl.vault.economy;

/**
 * This holds only a success flag. Vault's EconomyResponse also carries amount, balance, type and
 * errorMessage.
 */
public class EconomyResponse {

	private final boolean success;

	public EconomyResponse(boolean success) {
		this.success = success;
	}

	public boolean transactionSuccess() {
		return success;
	}
}
