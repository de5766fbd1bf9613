// Stand-in for Minecraft (net.minecraft.world.level.block.piston.PistonBaseBlock): only the members this mod calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class PistonBaseBlock extends Block {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
	public static final BooleanProperty EXTENDED = BooleanProperty.create("extended");

	public PistonBaseBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/**
	 * Checks only this position, ignoring facing, unlike Minecraft, which skips the front face and
	 * also checks power reaching the block above.
	 */
	private boolean getNeighborSignal(SignalGetter level, BlockPos pos, Direction facing) {
		return level.hasNeighborSignal(pos);
	}
}
