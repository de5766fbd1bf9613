// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BedPart): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
	HEAD, FOOT
}
