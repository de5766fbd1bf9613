// Stand-in for Minecraft (net.minecraft.world.level.block.DropExperienceBlock): only the members this mod calls.
package net.minecraft.world.level.block;

public class DropExperienceBlock {
}
