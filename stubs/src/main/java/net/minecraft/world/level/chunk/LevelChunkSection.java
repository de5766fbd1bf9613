// Stand-in for Minecraft (net.minecraft.world.level.chunk.LevelChunkSection): only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
	public boolean hasOnlyAir() {
		return true;
	}

	public boolean isRandomlyTicking() {
		return false;
	}

	/**
	 * Every section reads as air here.
	 */
	public BlockState getBlockState(int x, int y, int z) {
		return Blocks.AIR.defaultBlockState();
	}
}
