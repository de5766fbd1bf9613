// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.DoorHingeSide): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
	LEFT, RIGHT
}
