// Stand-in for Minecraft (net.minecraft.client.color.block.BlockColors): only the members this mod calls.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
	public BlockTintSource getTintSource(BlockState state, int tintIndex) {
		return null;
	}
}
