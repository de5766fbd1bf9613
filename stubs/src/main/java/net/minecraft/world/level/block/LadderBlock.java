// Stand-in for Minecraft (net.minecraft.world.level.block.LadderBlock): only the members this mod calls.
package net.minecraft.world.level.block;

public class LadderBlock {
}
