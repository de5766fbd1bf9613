// Stand-in for Minecraft (net.minecraft.server.players.PlayerList): only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The players on the server. */
public class PlayerList {
	/** The key of a player's persistent data that outlives its death. */
	private static final String PERSISTED = "PlayerPersisted";
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
	private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();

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

	/**
	 * A dead player back as clicking Respawn brings it: its body leaves its level and this list, and a new player of
	 * the same profile, id and UUID, on the same connection and in the same game mode, takes over the attachments kept
	 * across death, the persisted data and (kept inventory or all its data kept) its inventory and experience; the
	 * clone event, then it stands at its respawn position, its client is told (and makes a new local player), and the
	 * respawn event follows.
	 */
	public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
		players.remove(player);
		player.level().players().remove(player);
		if (!player.isRemoved()) player.remove(reason);
		TeleportTransition to = player.findRespawnPositionAndUseSpawnBlock(!keepAllPlayerData, TeleportTransition.DO_NOTHING);
		ServerPlayer fresh = new ServerPlayer(server, to.newLevel(), player.getGameProfile());
		fresh.setId(player.getId());
		fresh.setUUID(player.getUUID());
		fresh.connection = player.connection;
		if (fresh.connection != null) fresh.connection.player = fresh;
		fresh.gameMode.changeGameModeForPlayer(player.gameMode());
		fresh.copyAttachmentsOnDeath(player);
		if (player.getPersistentData().contains(PERSISTED))
			fresh.getPersistentData().put(PERSISTED, player.getPersistentData().get(PERSISTED));
		if (keepAllPlayerData || player.level().getGameRules().get(GameRules.KEEP_INVENTORY)) {
			for (int i = 0; i < player.getInventory().getContainerSize(); i++) fresh.getInventory().setItem(i, player.getInventory().getItem(i));
			for (EquipmentSlot slot : EquipmentSlot.values()) fresh.setItemSlot(slot, player.getItemBySlot(slot));
			fresh.experienceLevel = player.experienceLevel;
			fresh.totalExperience = player.totalExperience;
			fresh.experienceProgress = player.experienceProgress;
		}
		NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAllPlayerData));
		fresh.snapTo(to.position(), to.yRot(), to.xRot());
		to.newLevel().addFreshEntity(fresh);
		players.add(fresh);
		ResourceKey<Level> dimension = to.newLevel().dimension();
		NetworkRegistry.sendToPlayer(fresh, () -> Minecraft.getInstance().getConnection().handleRespawn(dimension));
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
		return fresh;
	}

	/** A player's statistics, kept by its profile's id, so they outlive its death. */
	public ServerStatsCounter getPlayerStats(GameProfile profile) {
		// Kept only in memory, so nothing survives a restart; the game reads and saves each
		// player's statistics file in the world.
		return stats.computeIfAbsent(profile.id(), id -> new ServerStatsCounter());
	}

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	public ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
		return null;
	}

	public int getViewDistance() {
		// Fixed at 10 here; the game returns the distance the server is configured with.
		return 10;
	}

	public int getSimulationDistance() {
		return 10;
	}

	public void broadcastSystemMessage(Component message, boolean overlay) {
		for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
	}
}
