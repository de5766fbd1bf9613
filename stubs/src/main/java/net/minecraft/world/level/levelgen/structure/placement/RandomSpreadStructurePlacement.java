// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
	private final int spacing;
	private final int separation;

	public RandomSpreadStructurePlacement(int spacing, int separation) {
		this.spacing = spacing;
		this.separation = separation;
	}

	public int spacing() {
		return spacing;
	}

	public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
		// Gives the cell corner; Minecraft adds a seeded random offset.
		return new ChunkPos(Math.floorDiv(x, spacing) * spacing, Math.floorDiv(z, spacing) * spacing);
	}
}
