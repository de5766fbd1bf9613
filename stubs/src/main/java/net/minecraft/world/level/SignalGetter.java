// Stand-in for Minecraft (net.minecraft.world.level.SignalGetter): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface SignalGetter extends BlockGetter {
	/**
	 * Never powered in this stub; Minecraft checks all six neighbours.
	 */
	default boolean hasNeighborSignal(BlockPos pos) {
		return false;
	}
}
