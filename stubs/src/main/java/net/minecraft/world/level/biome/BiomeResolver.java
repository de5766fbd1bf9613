// Stand-in for Minecraft (net.minecraft.world.level.biome.BiomeResolver): only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
	Holder<Biome> getNoiseBiome(int x, int y, int z);
}
