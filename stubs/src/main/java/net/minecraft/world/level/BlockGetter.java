// Stand-in for Minecraft (net.minecraft.world.level.BlockGetter): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockGetter extends LevelHeightAccessor {
	default BlockState getBlockState(BlockPos pos) {
		return Blocks.AIR.defaultBlockState();
	}

	default FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	default BlockEntity getBlockEntity(BlockPos pos) {
		return null;
	}

	default BlockHitResult clip(ClipContext ctx) {
		return BlockHitResult.miss(ctx.getTo(), null, BlockPos.containing(ctx.getTo()));
	}
}
