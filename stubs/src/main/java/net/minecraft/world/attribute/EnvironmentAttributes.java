// Stand-in for Minecraft (net.minecraft.world.attribute.EnvironmentAttributes): only the members this mod calls.
package net.minecraft.world.attribute;

import net.minecraft.world.level.biome.MobSpawnSettings;

public class EnvironmentAttributes {
	public static final EnvironmentAttribute<MobSpawnSettings> NATURAL_MOB_SPAWNS = new EnvironmentAttribute<>();
}
