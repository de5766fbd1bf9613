// Stand-in for Minecraft (net.minecraft.world.level.block.DoublePlantBlock): only the members this mod calls.
package net.minecraft.world.level.block;

public class DoublePlantBlock {
}
