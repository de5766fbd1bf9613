// Stand-in for Minecraft (net.minecraft.world.level.block.BedBlock): only the members this mod calls.
package net.minecraft.world.level.block;

public class BedBlock {
}
