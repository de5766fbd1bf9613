// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.AttachFace): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
	FLOOR, WALL, CEILING
}
