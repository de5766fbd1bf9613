// Stand-in for Minecraft (net.minecraft.server.ServerScoreboard): only the members this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.scores.PlayerTeam;

/** The server's teams, and which team each player (by scoreboard name) is in. */
public class ServerScoreboard {
	private final Map<String, PlayerTeam> teams = new HashMap<>();
	private final Map<String, PlayerTeam> teamOf = new HashMap<>();

	public PlayerTeam getPlayerTeam(String name) {
		return teams.get(name);
	}

	public PlayerTeam addPlayerTeam(String name) {
		if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
		PlayerTeam team = new PlayerTeam(name);
		teams.put(name, team);
		return team;
	}

	public boolean addPlayerToTeam(String member, PlayerTeam team) {
		teamOf.put(member, team);
		return true;
	}

	public void removePlayerFromTeam(String member, PlayerTeam team) {
		teamOf.remove(member, team);
	}
}
