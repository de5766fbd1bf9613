// Stand-in for Minecraft (net.minecraft.world.level.biome.MobSpawnSettings): only the members this mod calls.
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
	public static class SpawnerData {
	}
}
