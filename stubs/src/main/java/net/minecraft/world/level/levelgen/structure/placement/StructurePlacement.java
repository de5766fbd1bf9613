// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.placement.StructurePlacement): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
}
