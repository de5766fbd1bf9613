// Stand-in for Minecraft (net.minecraft.world.level.block.LayeredCauldronBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Minecraft's extends AbstractCauldronBlock; this one extends Block directly.
 */
public class LayeredCauldronBlock extends Block {
	public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_CAULDRON;

	public LayeredCauldronBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
