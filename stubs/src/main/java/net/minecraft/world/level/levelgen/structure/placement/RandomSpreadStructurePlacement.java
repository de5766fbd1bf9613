// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadStructurePlacement {
}
