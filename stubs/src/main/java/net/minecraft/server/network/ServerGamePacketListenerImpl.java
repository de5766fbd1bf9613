// Stand-in for Minecraft (net.minecraft.server.network.ServerGamePacketListenerImpl): only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;

/** A player's server-side connection: the packets sent to it are kept in {@link #sent}. */
public class ServerGamePacketListenerImpl {
	public ServerPlayer player;
	public final List<Packet<?>> sent = new ArrayList<>();

	public ServerGamePacketListenerImpl(ServerPlayer player) {
		this.player = player;
	}

	public void send(Packet<?> packet) {
		sent.add(packet);
	}

	public void teleport(double x, double y, double z, float yRot, float xRot) {
		player.snapTo(x, y, z, yRot, xRot);
	}

	public void teleport(PositionMoveRotation pos, Set<Relative> relatives) {
		player.setPos(pos.position());
	}

	/** The client's player swapping the items in their hands, unless a listener of the swap event cancels it. */
	public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
		if (packet.getAction() != ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND || player.isSpectator()) return;
		if (NeoForge.EVENT_BUS.post(new LivingSwapItemsEvent.Hands(player)).isCanceled()) return;
		ItemStack off = player.getOffhandItem();
		player.setItemInHand(InteractionHand.OFF_HAND, player.getMainHandItem());
		player.setItemInHand(InteractionHand.MAIN_HAND, off);
		player.stopUsingItem();
	}

	public int latency() {
		return 0;
	}

	public void resetFlyingTicks() {
	}

	private int getMaximumFlyingTicks(Entity entity) {
		return 0;
	}

	private boolean shouldCheckPlayerMovement(boolean isFallFlying) {
		return true;
	}
}
