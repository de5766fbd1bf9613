// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.DoubleBlockHalf): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
	UPPER, LOWER
}
