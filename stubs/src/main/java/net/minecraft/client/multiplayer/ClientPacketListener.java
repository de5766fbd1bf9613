// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientPacketListener): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {
	private final ClientAdvancements advancements = new ClientAdvancements();
	private final ClientWaypointManager waypointManager = new ClientWaypointManager();
	private final Collection<PlayerInfo> onlinePlayers = new ArrayList<>();
	private FeatureFlagSet enabledFeatures;

	public void sendChat(String message) {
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
