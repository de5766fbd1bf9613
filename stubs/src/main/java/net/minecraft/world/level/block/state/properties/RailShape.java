// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.RailShape): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum RailShape {
	NORTH_SOUTH, EAST_WEST, SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST
}
