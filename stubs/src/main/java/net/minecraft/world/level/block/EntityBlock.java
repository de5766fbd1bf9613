// Stand-in for Minecraft (net.minecraft.world.level.block.EntityBlock): only the members this mod calls.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
