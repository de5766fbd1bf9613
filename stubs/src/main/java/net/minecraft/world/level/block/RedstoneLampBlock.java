// Stand-in for Minecraft (net.minecraft.world.level.block.RedstoneLampBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Lacks Minecraft's neighbour-power check that switches LIT.
 */
public class RedstoneLampBlock extends Block {
	public static final BooleanProperty LIT = BlockStateProperties.LIT;

	public RedstoneLampBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
