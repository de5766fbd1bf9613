// Stand-in for Minecraft (net.minecraft.world.level.gamerules.GameRules): only the members this mod calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
	public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
	public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);
	public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
	public static final GameRule<Boolean> SPAWN_MONSTERS = new GameRule<>("spawn_monsters", true);

	private final Map<GameRule<?>, Object> values = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(GameRule<T> rule) {
		return values.containsKey(rule) ? (T) values.get(rule) : rule.defaultValue();
	}
}
