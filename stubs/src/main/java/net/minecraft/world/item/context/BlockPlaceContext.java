// Stand-in for Minecraft (net.minecraft.world.item.context.BlockPlaceContext): only the members this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A use on a block that places one: into the clicked block when that can be replaced, else against its face. */
public class BlockPlaceContext extends UseOnContext {
	private final boolean replaceClicked;

	public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
		super(level, player, hand, itemStack, hitResult);
		// Minecraft passes this context, so the held item counts; here it doesn't.
		this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced();
	}

	public BlockPlaceContext(UseOnContext context) {
		this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
	}

	@Override
	public BlockPos getClickedPos() {
		return replaceClicked ? super.getClickedPos() : super.getClickedPos().relative(getClickedFace());
	}

	public boolean canPlace() {
		return getLevel().getBlockState(getClickedPos()).canBeReplaced();
	}
}
