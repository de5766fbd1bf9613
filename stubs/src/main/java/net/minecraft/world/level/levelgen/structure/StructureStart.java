// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.StructureStart): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class StructureStart {
	private final Structure structure;
	private final ChunkPos chunkPos;
	private final List<StructurePiece> pieces;

	public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
		this.structure = structure;
		this.chunkPos = chunkPos;
		this.pieces = pieces;
	}

	public boolean isValid() {
		return !pieces.isEmpty();
	}

	public List<StructurePiece> getPieces() {
		return pieces;
	}

	public ChunkPos getChunkPos() {
		return chunkPos;
	}

	public BoundingBox getBoundingBox() {
		// Recomputed on each call, where Minecraft computes it once and caches it.
		return StructurePiece.createBoundingBox(pieces.stream());
	}
}
