// Stand-in for Minecraft (net.minecraft.world.level.block.LadderBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Lacks Minecraft's WATERLOGGED property and wall-support check.
 */
public class LadderBlock extends Block {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

	public LadderBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
