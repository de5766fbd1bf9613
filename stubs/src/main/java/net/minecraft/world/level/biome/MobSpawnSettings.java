// Stand-in for Minecraft (net.minecraft.world.level.biome.MobSpawnSettings): only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
	public static final MobSpawnSettings EMPTY = new MobSpawnSettings();

	/**
	 * Empty for every category, so nothing spawns from these settings.
	 */
	public WeightedList<SpawnerData> getMobsToSpawn(MobCategory category) {
		return WeightedList.of();
	}

	public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {
	}
}
