// Stand-in for Minecraft (net.minecraft.world.level.block.GrassBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GrassBlock extends Block {

	public GrassBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
