/*
 * Lists the players granted permissions and whether operators are allowed. sanitize removes null
 * entries and entries whose name and uuid are both blank, and replaces null lists with empty ones.
 */
package dev.jan.gdrivebackup.config;

import java.util.ArrayList;
import java.util.List;

/** Who may run the commands, identified by name and UUID. */
public final class PermissionsConfig {

	public List<Player> players = new ArrayList<>();

	public boolean allowOps = true;

	public static final class Player {
		public String name;
		public String uuid;
		public List<String> permissions = new ArrayList<>();

		public Player(String name, String uuid) {
			this.name = name;
			this.uuid = uuid;
		}
	}

	public void sanitize() {
		if (players == null) {
			players = new ArrayList<>();
		}
		// && binds tighter than ||, so a player with only a name or only a uuid is kept.
		players.removeIf(player -> player == null || blank(player.name) && blank(player.uuid));
		for (Player p : players) {
			if (p.permissions == null) {
				p.permissions = new ArrayList<>();
			}
		}
	}

	private static boolean blank(String s) {
		return s == null || s.isBlank();
	}
}
