// Stand-in for Minecraft (net.minecraft.world.level.chunk.ChunkAccess): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
	protected final ChunkPos chunkPos;
	protected final LevelChunkSection[] sections;
	protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

	protected ChunkAccess(ChunkPos chunkPos, int sectionCount) {
		this.chunkPos = chunkPos;
		this.sections = new LevelChunkSection[sectionCount];
		for (int i = 0; i < sectionCount; i++) sections[i] = new LevelChunkSection();
	}

	public ChunkPos getPos() {
		return chunkPos;
	}

	public LevelChunkSection[] getSections() {
		return sections;
	}

	public LevelChunkSection getSection(int index) {
		return sections[index];
	}

	public Set<BlockPos> getBlockEntitiesPos() {
		return blockEntities.keySet();
	}

	/**
	 * Gives the minimum Y, not Minecraft's heightmap value.
	 */
	public int getHeight(Heightmap.Types type, int x, int z) {
		return getMinY();
	}

	/**
	 * Does nothing; Minecraft queues the position for post-processing.
	 */
	public void markPosForPostProcessing(BlockPos pos) {
	}
}
