// Stand-in for Minecraft (net.minecraft.world.level.block.TransparentBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TransparentBlock extends Block {

	public TransparentBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
