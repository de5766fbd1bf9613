// Stand-in for Minecraft (net.minecraft.world.level.block.IronBarsBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class IronBarsBlock extends CrossCollisionBlock {

	public IronBarsBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
