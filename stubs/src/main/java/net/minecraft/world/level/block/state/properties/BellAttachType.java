// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BellAttachType): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum BellAttachType {
	CEILING
}
