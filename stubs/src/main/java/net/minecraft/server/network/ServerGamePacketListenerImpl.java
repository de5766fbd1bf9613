// Stand-in for Minecraft (net.minecraft.server.network.ServerGamePacketListenerImpl): only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** A player's server-side connection: the packets sent to it are kept in {@link #sent}. */
public class ServerGamePacketListenerImpl {
	public ServerPlayer player;
	public final List<Packet<?>> sent = new ArrayList<>();
	private float clientYRot;
	private float clientXRot;
	private int clientSelectedSlot;

	public ServerGamePacketListenerImpl(ServerPlayer player) {
		this.player = player;
	}

	/** The client's keys, held until it sends others: the player's last input; its sneaking follows the shift key. */
	public void handlePlayerInput(Input input) {
		player.setLastClientInput(input);
		player.setShiftKeyDown(input.shift());
	}

	/** Where the client's player now looks; dropped when the server has turned the player since (the client is told). */
	public void handleMovePlayer(float yRot, float xRot) {
		if (player.getYRot() != clientYRot || player.getXRot() != clientXRot) return;
		player.setYRot(yRot);
		player.setXRot(xRot);
		player.setYHeadRot(yRot);
		clientYRot = yRot;
		clientXRot = xRot;
	}

	/** The hotbar slot the client's player now holds; dropped when the server has changed it since (the client is told). */
	public void handleSetCarriedItem(int slot) {
		if (slot < 0 || slot >= Inventory.getSelectionSize() || player.getInventory().getSelectedSlot() != clientSelectedSlot) return;
		player.getInventory().setSelectedSlot(slot);
		clientSelectedSlot = slot;
	}

	/**
	 * Whether the server turned the player or changed its hotbar slot since the client last said where it looks and
	 * what it holds; the client is then told once, as the game tells it after a teleport.
	 */
	public boolean takeServerTurn() {
		boolean turned = player.getYRot() != clientYRot || player.getXRot() != clientXRot
				|| player.getInventory().getSelectedSlot() != clientSelectedSlot;
		clientYRot = player.getYRot();
		clientXRot = player.getXRot();
		clientSelectedSlot = player.getInventory().getSelectedSlot();
		return turned;
	}

	/** A chat line from the client: sent to every player under the sender's name as the chat type binds it. */
	public void handleChat(String message) {
		Component chat = Component.translatable("chat.type.text", ChatType.bind(ChatType.CHAT, player).name(), Component.literal(message));
		for (ServerPlayer p : player.level().getServer().getPlayerList().getPlayers())
			NetworkRegistry.sendToPlayer(p, () -> Minecraft.getInstance().getConnection().handlePlayerChat(chat));
	}

	public void send(Packet<?> packet) {
		sent.add(packet);
	}

	public void teleport(double x, double y, double z, float yRot, float xRot) {
		player.snapTo(x, y, z, yRot, xRot);
	}

	/** To the position, with the motion given; each turn set, or added to the player's where it is relative. */
	public void teleport(PositionMoveRotation pos, Set<Relative> relatives) {
		// Only the turns read the relative flags here; the game also adds the position and motion
		// where their relative flags are set.
		float yRot = relatives.contains(Relative.Y_ROT) ? player.getYRot() + pos.yRot() : pos.yRot();
		float xRot = relatives.contains(Relative.X_ROT) ? player.getXRot() + pos.xRot() : pos.xRot();
		player.snapTo(pos.position(), yRot, xRot);
		player.setDeltaMovement(pos.deltaMovement());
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

	/**
	 * Always 0 here; the game gives the client's measured ping.
	 */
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
