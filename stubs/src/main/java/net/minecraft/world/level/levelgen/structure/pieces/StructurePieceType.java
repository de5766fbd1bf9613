// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceType {
	public static class ContextlessType {
	}
}
