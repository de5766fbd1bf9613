// Stand-in for Minecraft (net.minecraft.world.level.border.WorldBorder): only the members this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
	/**
	 * Always true here, where Minecraft tests against the border.
	 */
	public boolean isWithinBounds(BlockPos pos) {
		return true;
	}

	public boolean isWithinBounds(double x, double z) {
		return true;
	}
}
