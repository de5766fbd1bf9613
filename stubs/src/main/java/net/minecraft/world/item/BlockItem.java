// Stand-in for Minecraft (net.minecraft.world.item.BlockItem): only the members this mod calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Properties properties) {
		super(properties);
		this.block = block;
		BY_BLOCK.put(block, this);
	}

	public Block getBlock() { return block; }

	/** Used on a block, it places its own. */
	@Override
	public InteractionResult useOn(UseOnContext context) {
		return place(new BlockPlaceContext(context));
	}

	/**
	 * Its block, in the state the block picks for the placement, set where the context places it; the place event
	 * follows (cancelled, what stood there is put back). One item of the stack is used.
	 */
	public InteractionResult place(BlockPlaceContext context) {
		if (!context.canPlace()) return InteractionResult.FAIL;
		BlockState state = block.getStateForPlacement(context);
		if (state == null) return InteractionResult.FAIL;
		Level level = context.getLevel();
		List<BlockPos> placed = placeBlock(context, state);
		if (placed.isEmpty()) return InteractionResult.FAIL;
		if (!level.isClientSide()) {
			BlockPos pos = placed.getFirst();
			BlockEvent.EntityPlaceEvent event = placed.size() == 1
					? new BlockEvent.EntityPlaceEvent(level, pos, state, context.getPlayer())
					: new BlockEvent.EntityMultiPlaceEvent(level, pos, state, context.getPlayer(), placed.stream().map(BlockSnapshot::new).toList());
			if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
				for (BlockPos p : placed) level.setBlock(p, Blocks.AIR.defaultBlockState(), 11);
				return InteractionResult.FAIL;
			}
		}
		// Unlike Minecraft, no place sound, game event or setPlacedBy call comes before the item
		// is used.
		context.getItemInHand().consume(1, context.getPlayer());
		return InteractionResult.SUCCESS;
	}

	/** Sets the block down; the positions it took, none when it could not. */
	protected List<BlockPos> placeBlock(BlockPlaceContext context, BlockState state) {
		BlockPos pos = context.getClickedPos();
		return context.getLevel().setBlock(pos, state, 11) ? List.of(pos) : List.of();
	}
}
