// Stand-in for Minecraft (net.minecraft.world.level.block.BaseFireBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {

	public BaseFireBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	public static BlockState getState(BlockGetter level, BlockPos pos) {
		// Always plain fire, where the game gives soul fire above soul-fire base blocks.
		return Blocks.FIRE.defaultBlockState();
	}

	public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) {
		return level.getBlockState(pos).isAir();
	}
}
