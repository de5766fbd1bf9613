// Stand-in for Minecraft (net.minecraft.world.level.block.LanternBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Lacks Minecraft's WATERLOGGED property and hanging-support check.
 */
public class LanternBlock extends Block {
	public static final BooleanProperty HANGING = BlockStateProperties.HANGING;

	public LanternBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
