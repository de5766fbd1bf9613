// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.SlabType): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
	TOP, BOTTOM
}
