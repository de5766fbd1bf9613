// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.StructurePiece): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
}
