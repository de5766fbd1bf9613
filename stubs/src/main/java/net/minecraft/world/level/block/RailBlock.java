// Stand-in for Minecraft (net.minecraft.world.level.block.RailBlock): only the members this mod calls.
package net.minecraft.world.level.block;

public class RailBlock {
}
