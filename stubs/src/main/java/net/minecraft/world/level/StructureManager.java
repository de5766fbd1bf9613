// Stand-in for Minecraft (net.minecraft.world.level.StructureManager): only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
	/**
	 * Every lookup returns this one empty start, so no structure is ever found here.
	 */
	private static final StructureStart INVALID = new StructureStart(null, new ChunkPos(0, 0), List.of());

	public StructureStart getStructureAt(BlockPos pos, Structure structure) {
		return INVALID;
	}

	public StructureStart getStructureWithPieceAt(int x, int y, int z, Structure structure) {
		return INVALID;
	}

	public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
		return INVALID;
	}

	public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> filter) {
		return INVALID;
	}
}
