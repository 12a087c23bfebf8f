/*
 * Tracks one blackjack seat: its player, a hand of up to seven card codes, the ace count, the
 * stake and round flags, plus the sign that shows them. setStake stores a pending stake that
 * newRound later makes active before clearing the hand. givePoints scores the hand, and updateSign
 * writes it to the sign. A null player marks the dealer, whose sign shows only the score.
 */
package am.progr.schmailzl.Blackjack;

import org.bukkit.ChatColor;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;

public class Seat {

	public Player p;
	public int count, aces, signnr, lastactionticks;
	public boolean bj, busted, lock, end, stay, newPlayer;
	public String[] cards;
	public Sign sign;
	public double stake, newstake;
	private Table table;

	public Seat(Player player, Sign sign, Table table) {
		this.p = player;
		this.sign = sign;
		this.table = table;

		cards = new String[7];
		lock = true;
		newPlayer = true;
	}

	public void newRound() {
		stake = newstake;
		count = 0;
		aces = 0;
		lastactionticks = 0;
		bj = false;
		busted = false;
		for (int n = 0; n < 7; n++)
			cards[n] = "--";
		end = false;
		stay = false;
	}

	public void setStake(double amount) {
		newstake = amount;
		updateSign();
	}

	public void setTicks() {
		lastactionticks = table.ticks;
	}

	public void setSign(Sign sign) {
		// The old sign is reset before switching so it no longer shows this seat's hand.
		if (!this.sign.equals(sign)) {
			resetSign();
			this.sign = sign;
			updateSign();
		}
	}

	/**
	 * The rank is everything after the first character, so "X7" gives 7 and "XK" gives 10; the
	 * "--" placeholder gives 0.
	 */
	public int giveValue(String card) {
		String value = card.substring(1);
		switch (value) {
		case "-":
			return 0;
		case "A":
			return 11;
		case "K":
			return 10;
		case "Q":
			return 10;
		case "J":
			return 10;
		case "T":
			return 10;
		default:
			return Integer.parseInt(value);
		}
	}

	/**
	 * Only the first count cards are summed, and aces must be kept in step by the caller; for
	 * example A, A, 9 sums 31, and one ace drops to 1 for 21.
	 */
	public int givePoints() {
		int points = 0;
		for (int i = 0; i < count; i++) {
			points += giveValue(cards[i]);
		}
		// count aces as 1 instead of 11 while over 21
		if ((points > 21) & (aces > 0)) {
			int back = 0;
			while ((points > 21) & (back < aces)) {
				points -= 10;
				back++;
			}
		}
		return points;
	}

	public void updateSign() {
		if (p == null) {
			sign.setLine(3, "Dealer: " + givePoints());
		} else {
			sign.setLine(0, "[Blackjack]");
			if (newstake == stake)
				sign.setLine(1, "Stake: " + stake);
			else {
				sign.setLine(1, "Stake: " + ChatColor.GREEN + newstake);
			}

			sign.setLine(2, "Score: " + givePoints());

			String hand = "";
			if (count > 0) {
				for (int i = 0; i < count; i++)
					hand = hand + cards[i] + " ";
				// Drops the trailing space after the last card.
				hand = hand.substring(0, hand.length() - 1);
			}
			sign.setLine(3, hand);
		}
		sign.update();
	}

	public void resetSign() {
		sign.setLine(0, "[Blackjack]");
		if (p == null)
			sign.setLine(3, "---");
		else {
			if (table.vip) {
				sign.setLine(1, ChatColor.DARK_BLUE + "[VIP]");
			} else
				sign.setLine(1, "");
			sign.setLine(2, "--New Game--");
			sign.setLine(3, "");
		}
		sign.update();
	}

}
