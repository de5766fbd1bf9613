// Stand-in for Minecraft (net.minecraft.world.level.block.grower.TreeGrower): only the members this mod calls.
package net.minecraft.world.level.block.grower;

public class TreeGrower {
}
