// Stand-in for Minecraft (net.minecraft.world.level.block.FenceBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FenceBlock extends CrossCollisionBlock {

	public FenceBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
