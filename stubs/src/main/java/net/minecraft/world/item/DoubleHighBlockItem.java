// Stand-in for Minecraft (net.minecraft.world.item.DoubleHighBlockItem): only the members this mod calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Places its block's lower half where clicked and the upper half above it, when both places are free. */
public class DoubleHighBlockItem extends BlockItem {
	public DoubleHighBlockItem(Block block, Properties properties) { super(block, properties); }

	@Override
	protected List<BlockPos> placeBlock(BlockPlaceContext context, BlockState state) {
		Level level = context.getLevel();
		BlockPos lower = context.getClickedPos(), upper = lower.above();
		if (!level.getBlockState(upper).canBeReplaced()) return List.of();
		level.setBlock(lower, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER), 11);
		level.setBlock(upper, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), 11);
		return List.of(lower, upper);
	}
}
