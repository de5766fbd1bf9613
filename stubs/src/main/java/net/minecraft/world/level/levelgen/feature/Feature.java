// Stand-in for Minecraft (net.minecraft.world.level.levelgen.feature.Feature): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public interface Feature {
	MapCodec<? extends Feature> codec();

	/**
	 * Minecraft passes these in a single FeaturePlaceContext instead.
	 */
	boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
