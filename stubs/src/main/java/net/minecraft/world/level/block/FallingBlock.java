// Stand-in for Minecraft (net.minecraft.world.level.block.FallingBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FallingBlock extends Block {

	public FallingBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
