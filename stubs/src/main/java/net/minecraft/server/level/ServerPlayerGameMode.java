// Stand-in for Minecraft (net.minecraft.server.level.ServerPlayerGameMode): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public class ServerPlayerGameMode {
	protected final ServerPlayer player;
	private GameType gameModeForPlayer = GameType.SURVIVAL;
	private BlockPos destroying;
	private long destroyStart;

	public ServerPlayerGameMode(ServerPlayer player) {
		this.player = player;
	}

	public GameType getGameModeForPlayer() {
		return gameModeForPlayer;
	}

	public boolean changeGameModeForPlayer(GameType gameMode) {
		if (gameMode == gameModeForPlayer) return false;
		gameModeForPlayer = gameMode;
		return true;
	}

	/**
	 * A right click with the hand's item (not on a block or an entity): the right-click event (cancelled, its
	 * result), then the item's use; a stack the use emptied leaves the hand empty.
	 */
	public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
		if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack))
			return InteractionResult.PASS;
		PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
		if (event.isCanceled()) return event.getCancellationResult();
		InteractionResult result = stack.use(level, player, hand);
		if (player.getItemInHand(hand).isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
		return result;
	}

	/**
	 * The client's player at a block with the attack key: starting, the left-click event (cancelled, nothing more),
	 * then in creative, or where one blow breaks it, the block is broken, else its mining starts; finishing, the block
	 * is broken if the ticks since the start mined most of it; aborting stops the mining.
	 */
	public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face) {
		ServerLevel level = player.level();
		float perTick = level.getBlockState(pos).getDestroyProgress(player, level, pos);
		if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
			destroying = null;
			if (CommonHooks.onLeftClickBlock(player, pos, face, action).isCanceled()) return;
			if (player.isCreative() || perTick >= 1.0f) destroyBlock(pos);
			else {
				destroying = pos;
				destroyStart = level.getGameTime();
			}
		} else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
			if (pos.equals(destroying) && perTick * (level.getGameTime() - destroyStart + 1) >= 0.7f) destroyBlock(pos);
			destroying = null;
		} else {
			destroying = null;
		}
	}

	/**
	 * The player breaking the block at pos, unless a listener of the break event cancels it: the block is gone, and
	 * outside creative, with the right tool, its loot drops, and its experience as the drops event leaves it.
	 */
	public boolean destroyBlock(BlockPos pos) {
		ServerLevel level = player.level();
		BlockState state = level.getBlockState(pos);
		if (state.isAir() || NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) return false;
		// Unlike the game, this stub never damages the tool and plays no break particles or sound.
		ItemStack tool = player.getMainHandItem();
		BlockEntity blockEntity = level.getBlockEntity(pos);
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		if (player.isCreative() || !player.hasCorrectToolForDrops(state)) return true;
		int xp = state.getBlock().getExpDrop(state, level, pos, blockEntity, player, tool);
		BlockDropsEvent drops = NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, player, tool, xp));
		for (ItemStack stack : Block.getDrops(state, level, pos, blockEntity, player, tool))
			level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
		ExperienceOrb.award(level, Vec3.atCenterOf(pos), drops.getDroppedExperience());
		return true;
	}

	/** A right click with that hand on a block. */
	public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
		return performUseItemOn(player, level, stack, hand, hit);
	}

	/**
	 * A right click with that hand on a block, on either side (the client's game mode runs it on its copy): the
	 * right-click event (cancelled, its result), then the block's own answer to the held item, or to the empty hand
	 * when it asks for that (skipped while sneaking with something in hand), else the item used on the block.
	 */
	public static InteractionResult performUseItemOn(Player player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
		BlockPos pos = hit.getBlockPos();
		BlockState state = level.getBlockState(pos);
		if (player.isSpectator()) return InteractionResult.PASS;
		PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
		if (event.isCanceled()) return event.getCancellationResult();
		boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
		if (!(player.isSecondaryUseActive() && holding)) {
			InteractionResult result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
			if (result.consumesAction()) return result;
			if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
				InteractionResult bare = state.useWithoutItem(level, player, hit);
				if (bare.consumesAction()) return bare;
			}
		}
		if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
		return stack.useOn(new UseOnContext(player, hand, hit));
	}
}
