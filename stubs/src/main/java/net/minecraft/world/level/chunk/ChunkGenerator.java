// Stand-in for Minecraft (net.minecraft.world.level.chunk.ChunkGenerator): only the members this mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

public class ChunkGenerator {
	private final BiomeSource biomeSource = new BiomeSource();

	public BiomeSource getBiomeSource() {
		return biomeSource;
	}

	public int getSeaLevel() {
		// Fixed at 63; Minecraft takes it from the generator's settings.
		return 63;
	}

	public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
		return getSeaLevel();
	}

	public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
		return getBaseHeight(x, z, type, level, random) - 1;
	}

	public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
			BlockPos from, int radius, boolean skipKnown) {
		// Always null, which Minecraft returns only when no structure is found.
		return null;
	}
}
