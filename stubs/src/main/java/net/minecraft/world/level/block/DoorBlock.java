// Stand-in for Minecraft (net.minecraft.world.level.block.DoorBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class DoorBlock extends Block {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
	public static final EnumProperty<DoorHingeSide> HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
	public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
	private final BlockSetType type;

	public DoorBlock(BlockSetType type, BlockBehaviour.Properties properties) {
		super(properties);
		this.type = type;
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HALF, DoubleBlockHalf.LOWER));
	}

	/** Every door state has its half, facing, open flag and hinge side. */
	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(HALF, FACING, OPEN, HINGE);
	}

	/** Placed facing the way the player looks. */
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Minecraft also picks the hinge side and the open and powered state.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
	}

	/** Opens or shuts the door, both halves. */
	public void setOpen(Entity source, Level level, BlockState state, BlockPos pos, boolean open) {
		if (state.getValue(OPEN) != open) swing(level, state, pos, open);
	}

	/** A hand on the door swings it open or shut. */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Opens even iron doors, which Minecraft won't open by hand.
		swing(level, state, pos, !state.getValue(OPEN));
		return InteractionResult.SUCCESS;
	}

	/** This half and the other half of the door (above the lower one, below the upper one) set open or shut. */
	private void swing(Level level, BlockState state, BlockPos pos, boolean open) {
		level.setBlock(pos, state.setValue(OPEN, open), 10);
		BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
		BlockState otherState = level.getBlockState(other);
		if (otherState.is(this)) level.setBlock(other, otherState.setValue(OPEN, open), 10);
	}
}
