// Stand-in for Minecraft (net.minecraft.world.level.block.CarvedPumpkinBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CarvedPumpkinBlock extends HorizontalDirectionalBlock {

	public CarvedPumpkinBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
