// Stand-in for Minecraft (net.minecraft.world.level.block.TallFlowerBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TallFlowerBlock extends DoublePlantBlock {

	public TallFlowerBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
