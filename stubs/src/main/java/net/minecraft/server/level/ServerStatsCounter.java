// Stand-in for Minecraft (net.minecraft.stats.ServerStatsCounter, kept beside ServerPlayer, its only way in): only the members this mod calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
	private final Map<Stat<?>, Integer> values = new HashMap<>();

	public int getValue(Stat<?> stat) {
		return values.getOrDefault(stat, 0);
	}

	public void setValue(Player player, Stat<?> stat, int value) {
		// Never saved, unlike the game's.
		values.put(stat, value);
	}
}
