// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BambooLeaves): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum BambooLeaves {
	NONE, SMALL, LARGE
}
