// Stand-in for Minecraft (net.minecraft.world.level.block.BubbleColumnBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BubbleColumnBlock extends Block {

	public BubbleColumnBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
