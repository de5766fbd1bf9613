// Stand-in for Minecraft (net.minecraft.world.level.block.RedstoneWireBlock): only the members this mod calls.
package net.minecraft.world.level.block;

public class RedstoneWireBlock {
}
