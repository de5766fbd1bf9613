// Stand-in for Minecraft (net.minecraft.client.multiplayer.MultiPlayerGameMode): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** What the client's player does to the world: done on the client as the server will do it, and sent to the server. */
public class MultiPlayerGameMode {
	private BlockPos destroying;
	private float destroyProgress;
	private int destroyDelay;

	/** The item in that hand used: the server uses its own stack; here the client's runs as it will. */
	public InteractionResult useItem(Player player, InteractionHand hand) {
		NetworkRegistry.sendToServer(p -> p.gameMode.useItem(p, p.level(), p.getItemInHand(hand), hand));
		ItemStack stack = player.getItemInHand(hand);
		if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
		return stack.use(player.level(), player, hand);
	}

	/** That hand's item used on the block the click hit: on the server's player, and here on the client's copy as it will. */
	public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
		NetworkRegistry.sendToServer(p -> p.gameMode.useItemOn(p, p.level(), p.getItemInHand(hand), hand, hit));
		return ServerPlayerGameMode.performUseItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
	}

	/** The player interacts with the entity (the server's entity of that id), with the item in that hand. */
	public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
		int id = target.getId();
		Vec3 at = hit.getLocation();
		NetworkRegistry.sendToServer(p -> {
			Entity on = p.level().getEntity(id);
			if (on != null) p.interactOn(on, hand, at);
		});
		return player.interactOn(target, hand, at);
	}

	/** The player attacks the entity: here, and on the server's entity of that id. */
	public void attack(Player player, Entity target) {
		int id = target.getId();
		NetworkRegistry.sendToServer(p -> {
			Entity on = p.level().getEntity(id);
			if (on != null) p.attack(on);
		});
		player.attack(target);
		player.resetAttackStrengthTicker();
	}

	/**
	 * The attack key starts on the block: the server's player starts breaking it; here, unless it breaks at the first
	 * blow (in creative, or a block that soft), its mining starts.
	 */
	public boolean startDestroyBlock(BlockPos pos, Direction face) {
		Player player = Minecraft.getInstance().player;
		BlockPos at = pos.immutable();
		NetworkRegistry.sendToServer(p -> p.gameMode.handleBlockBreakAction(at, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, face));
		boolean atOnce = player.isCreative() || player.level().getBlockState(at).getDestroyProgress(player, player.level(), at) >= 1.0f;
		destroying = atOnce ? null : at;
		destroyProgress = 0.0f;
		if (atOnce) destroyDelay = 5;
		return true;
	}

	/**
	 * The attack key held on the block: each tick adds to its mining, and once all of it is mined the server's player
	 * breaks it; another block starts afresh, five ticks after the last one broke.
	 */
	public boolean continueDestroyBlock(BlockPos pos, Direction face) {
		if (destroyDelay > 0) {
			destroyDelay--;
			return true;
		}
		if (!pos.equals(destroying)) return startDestroyBlock(pos, face);
		Player player = Minecraft.getInstance().player;
		destroyProgress += player.level().getBlockState(pos).getDestroyProgress(player, player.level(), pos);
		if (destroyProgress < 1.0f) return true;
		BlockPos at = destroying;
		destroying = null;
		destroyDelay = 5;
		NetworkRegistry.sendToServer(p -> p.gameMode.handleBlockBreakAction(at, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, face));
		return true;
	}

	/** The mining stops unfinished: the server's player stops too. */
	public void stopDestroyBlock() {
		if (destroying == null) return;
		BlockPos at = destroying;
		destroying = null;
		NetworkRegistry.sendToServer(p -> p.gameMode.handleBlockBreakAction(at, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, Direction.DOWN));
	}

	/**
	 * Always true; Minecraft gives false in creative and spectator.
	 */
	public boolean hasExperience() {
		return true;
	}

	/** The drop key: the server's player throws the stack it holds, or one of it (the toss event is posted there). */
	public void dropItem(Player player, boolean fullStack) {
		NetworkRegistry.sendToServer(p -> {
			Inventory inventory = p.getInventory();
			ItemStack held = inventory.getSelectedItem();
			if (held.isEmpty()) return;
			ItemStack thrown = inventory.removeItem(inventory.getSelectedSlot(), fullStack ? held.getCount() : 1);
			CommonHooks.onPlayerTossEvent(p, thrown, true, Prediction.SERVER_ONLY);
		});
	}
}
