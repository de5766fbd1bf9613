// Stand-in for Minecraft (net.minecraft.world.level.block.piston.PistonHeadBlock): only the members this mod calls.
package net.minecraft.world.level.block.piston;

public class PistonHeadBlock {
}
