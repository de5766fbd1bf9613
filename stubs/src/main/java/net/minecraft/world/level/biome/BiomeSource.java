// Stand-in for Minecraft (net.minecraft.world.level.biome.BiomeSource): only the members this mod calls.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.RandomState;

public class BiomeSource {
	public Pair<BlockPos, Holder<Biome>> findBiomeHorizontal(int x, int y, int z, int radius, int step,
			Predicate<Holder<Biome>> filter, RandomSource random, boolean findClosest, RandomState randomState) {
		// Always null, as when the game's search finds no matching biome.
		return null;
	}
}
