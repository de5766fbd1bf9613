// Stand-in for Minecraft (net.minecraft.world.level.dimension.DimensionType): only the members this mod calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
	/**
	 * Always false here, even for dimensions with fixed time.
	 */
	public boolean hasFixedTime() {
		return false;
	}
}
