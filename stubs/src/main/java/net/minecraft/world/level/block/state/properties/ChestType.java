// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.ChestType): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
	SINGLE, LEFT, RIGHT
}
