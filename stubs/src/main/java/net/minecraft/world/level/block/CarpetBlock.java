// Stand-in for Minecraft (net.minecraft.world.level.block.CarpetBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CarpetBlock extends Block {

	public CarpetBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
