package am.progr.schmailzl.Blackjack;

import org.bukkit.entity.Player;

/** Tests that play at a table. */
abstract class WithTable {

	Fake f;
	Player op;
	Table t;

	/** A started plugin (config.yml keys and values given in pairs) whose world is set up, an op at 0 4 0 facing south, and his table T1 there. */
	void table(String... config) throws Exception {
		f = new Fake();
		// Keys and values are given in pairs. An odd count throws when the missing value is read.
		for (int n = 0; n < config.length; n += 2)
			f.config(config[n], config[n + 1]);
		f.start();
		op = f.player("Op", true);
		f.cmd(op, "create T1");
		t = f.table(0);
		// This clears the create reply, so a test's first told holds only its own messages.
		f.told(op);
	}

	/** A player who right-clicked the seat sign at x 4 0. */
	Player seated(String name, int x) {
		Player p = f.player(name, false);
		f.click(p, x, 4, 0);
		return p;
	}
}
