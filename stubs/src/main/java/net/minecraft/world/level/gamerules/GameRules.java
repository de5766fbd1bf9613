// Stand-in for Minecraft (net.minecraft.world.level.gamerules.GameRules): only the members this mod calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
	public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
	public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);
	public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
	public static final GameRule<Boolean> SPAWN_MONSTERS = new GameRule<>("spawn_monsters", true);
	public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
	public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
	public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = new GameRule<>("send_command_feedback", true);
	public static final GameRule<Boolean> IMMEDIATE_RESPAWN = new GameRule<>("immediate_respawn", false);
	public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fall_damage", true);
	public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("random_tick_speed", 3);

	private final Map<GameRule<?>, Object> values = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(GameRule<T> rule) {
		return values.containsKey(rule) ? (T) values.get(rule) : rule.defaultValue();
	}

	/**
	 * Ignores the server; Minecraft also notifies it of the change.
	 */
	public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
		values.put(rule, value);
	}

	/** The rules there are, for the gamerule command. */
	public static List<GameRule<?>> all() {
		return List.of(KEEP_INVENTORY, MOB_GRIEFING, SPAWN_MOBS, SPAWN_MONSTERS, ADVANCE_TIME, ADVANCE_WEATHER,
				SEND_COMMAND_FEEDBACK, IMMEDIATE_RESPAWN, FALL_DAMAGE, RANDOM_TICK_SPEED);
	}
}
