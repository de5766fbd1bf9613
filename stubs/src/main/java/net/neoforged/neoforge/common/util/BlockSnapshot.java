// Stand-in for NeoForge (net.neoforged.neoforge.common.util.BlockSnapshot): only the members this mod calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;

/** A block position (and what stood there) recorded before a change. */
public class BlockSnapshot {
	private final BlockPos pos;

	public BlockSnapshot(BlockPos pos) {
		this.pos = pos;
	}

	public BlockPos getPos() {
		return pos;
	}
}
