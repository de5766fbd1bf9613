// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientPacketListener): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.network.chat.Component;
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

	public void sendCommand(String command) {
	}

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

	public FeatureFlagSet enabledFeatures() {
		return enabledFeatures;
	}
}
