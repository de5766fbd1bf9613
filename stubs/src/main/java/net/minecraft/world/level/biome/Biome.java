// Stand-in for Minecraft (net.minecraft.world.level.biome.Biome): only the members this mod calls.
package net.minecraft.world.level.biome;

public class Biome {
	public static class Precipitation {
	}
}
