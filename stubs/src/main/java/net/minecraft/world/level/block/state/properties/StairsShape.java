// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.StairsShape): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum StairsShape {
	OUTER_LEFT, OUTER_RIGHT
}
