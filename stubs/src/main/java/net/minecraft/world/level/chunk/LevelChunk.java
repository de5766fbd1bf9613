// Stand-in for Minecraft (net.minecraft.world.level.chunk.LevelChunk): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class LevelChunk extends ChunkAccess {
	private final Level level;

	public LevelChunk(Level level, ChunkPos pos) {
		super(pos, level.getHeight() >> 4);
		this.level = level;
	}

	public Level getLevel() {
		return level;
	}

	public StructureStart getStartForStructure(Structure structure) {
		// Always null; Minecraft returns the chunk's stored start, if any.
		return null;
	}

	public Map<BlockPos, BlockEntity> getBlockEntities() {
		return blockEntities;
	}
}
