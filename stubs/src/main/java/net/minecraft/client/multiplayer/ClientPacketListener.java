// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientPacketListener): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
	private final ClientAdvancements advancements = new ClientAdvancements();
	private final ClientWaypointManager waypointManager = new ClientWaypointManager();
	private final Collection<PlayerInfo> onlinePlayers = new ArrayList<>();
	private FeatureFlagSet enabledFeatures;

	/** A chat line typed by the player goes to the server. */
	public void sendChat(String message) {
		NetworkRegistry.sendToServer(p -> p.connection.handleChat(message));
	}

	/** A player's chat message from the server: offered to the chat event (nothing is shown here). */
	public void handlePlayerChat(Component message) {
		NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message));
	}

	/**
	 * The server respawned this client's player (in that dimension): a new local player of the same profile, id and
	 * uuid takes the old one's place in the client's level (one of that dimension), moved by the keyboard and seen
	 * through.
	 */
	public void handleRespawn(ResourceKey<Level> dimension) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer old = mc.player;
		if (old == null) return;
		if (mc.level == null || !mc.level.dimension().equals(dimension)) mc.setLevel(new ClientLevel(dimension));
		old.remove(Entity.RemovalReason.DISCARDED);
		LocalPlayer fresh = new LocalPlayer(mc.level, old.getGameProfile(), this);
		fresh.setId(old.getId());
		fresh.setUUID(old.getUUID());
		fresh.input = new KeyboardInput(mc.options);
		mc.player = fresh;
		mc.level.addFreshEntity(fresh);
		mc.setCameraEntity(fresh);
	}

	/**
	 * Sends nothing here, unlike Minecraft.
	 */
	public void sendCommand(String command) {
	}

	/**
	 * Spawns no particles here, unlike Minecraft.
	 */
	public void handleParticleEvent(net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket packet) {
	}

	public ClientAdvancements getAdvancements() {
		return advancements;
	}

	public ClientWaypointManager getWaypointManager() {
		return waypointManager;
	}

	public Collection<PlayerInfo> getOnlinePlayers() {
		return onlinePlayers;
	}

	/**
	 * Always null here.
	 */
	public FeatureFlagSet enabledFeatures() {
		return enabledFeatures;
	}
}
