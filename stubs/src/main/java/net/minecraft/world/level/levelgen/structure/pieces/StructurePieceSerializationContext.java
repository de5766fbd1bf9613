// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public record StructurePieceSerializationContext() {
}
