// Stand-in for Minecraft (net.minecraft.stats.Stats): only the members this mod calls.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class Stats {
	public static final StatType<Identifier> CUSTOM = new StatType<>("custom");
	public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>("killed");
	/**
	 * Unregistered ids here; the game registers each custom stat.
	 */
	public static final Identifier DEATHS = Identifier.withDefaultNamespace("deaths");
	public static final Identifier MOB_KILLS = Identifier.withDefaultNamespace("mob_kills");

	private Stats() {
	}
}
