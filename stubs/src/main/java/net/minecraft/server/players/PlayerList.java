// Stand-in for Minecraft (net.minecraft.server.players.PlayerList): only the members this mod calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server. */
public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

	public PlayerList(MinecraftServer server) {
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	/** A player joining: like placeNewPlayer, gives the player its connection. */
	public void add(ServerPlayer player) {
		if (player.connection == null) player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(player);
		if (!players.contains(player)) players.add(player);
	}

	public void remove(ServerPlayer player) {
		players.remove(player);
	}

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	public ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
		return null;
	}

	public int getViewDistance() {
		return 10;
	}

	public int getSimulationDistance() {
		return 10;
	}

	public void broadcastSystemMessage(Component message, boolean overlay) {
		for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
	}
}
