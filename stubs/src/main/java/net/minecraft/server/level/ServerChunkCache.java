// Stand-in for Minecraft (net.minecraft.server.level.ServerChunkCache): only the members this mod calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
	private final ServerLevel level;
	private final ChunkGenerator generator;
	private final RandomState randomState = new RandomState();
	/** The entities each player's client holds a copy of (its own entity first). */
	private final Map<ServerPlayer, Map<Entity, ServerEntity>> seen = new HashMap<>();

	public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
		this.level = level;
		this.generator = generator;
	}

	/**
	 * Its tick: each player of the server's list in this level sees the entities within the view distance; the client
	 * of a player makes a copy of each entity it starts seeing, brings the copies (and its own player) up to the
	 * server's each tick, and drops those it stops seeing.
	 */
	public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
		for (ServerPlayer p : List.copyOf(seen.keySet())) {
			if (tracks(p)) continue;
			seen.remove(p).forEach((e, tracked) -> {
				if (e != p) tracked.removePairing();
			});
		}
		if (level.getServer() == null) return;
		double range = level.getServer().getPlayerList().getViewDistance() * 16.0;
		for (ServerPlayer p : List.copyOf(level.players())) {
			if (!tracks(p)) continue;
			Map<Entity, ServerEntity> mine = seen.get(p);
			if (mine == null) seen.put(p, mine = new LinkedHashMap<>());
			if (mine.isEmpty()) pair(p, mine, p);
			for (Entity e : List.copyOf(mine.keySet())) if (e != p && !sees(p, e, range)) mine.remove(e).removePairing();
			for (Entity e : level.getAllEntities()) if (!mine.containsKey(e) && sees(p, e, range)) pair(p, mine, e);
			for (ServerEntity tracked : List.copyOf(mine.values())) tracked.sendChanges();
		}
	}

	/** An entity that joined the level: the clients of the players who see it make their copies now, as it joins. */
	void addEntity(Entity entity) {
		if (level.getServer() == null) return;
		double range = level.getServer().getPlayerList().getViewDistance() * 16.0;
		for (Map.Entry<ServerPlayer, Map<Entity, ServerEntity>> e : List.copyOf(seen.entrySet()))
			if (!e.getValue().containsKey(entity) && tracks(e.getKey()) && sees(e.getKey(), entity, range)) pair(e.getKey(), e.getValue(), entity);
	}

	private static void pair(ServerPlayer p, Map<Entity, ServerEntity> mine, Entity e) {
		ServerEntity tracked = new ServerEntity(e, p);
		mine.put(e, tracked);
		tracked.addPairing();
	}

	/** A player of the server's list, in this level. */
	private boolean tracks(ServerPlayer p) {
		return p.level() == level && !p.isRemoved() && level.players().contains(p)
				&& level.getServer().getPlayerList().getPlayer(p.getUUID()) == p;
	}

	private boolean sees(ServerPlayer p, Entity e, double range) {
		return e != p && !e.isRemoved() && e.level() == level && Math.abs(e.getX() - p.getX()) <= range
				&& Math.abs(e.getZ() - p.getZ()) <= range;
	}

	public ChunkGenerator getGenerator() {
		return generator;
	}

	public RandomState randomState() {
		return randomState;
	}

	public LevelChunk getChunkNow(int x, int z) {
		return level.getChunk(x, z);
	}

	public int getLoadedChunksCount() {
		// Always 0 here; Minecraft counts the loaded chunks.
		return 0;
	}

	/**
	 * Loads nothing here; in Minecraft the ticket keeps chunks loaded.
	 */
	public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
	}

	/**
	 * Sends nothing here, unlike Minecraft, which sends to the entity's trackers and to the entity
	 * if a player.
	 */
	public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
	}
}
