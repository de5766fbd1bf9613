// Stand-in for Minecraft (net.minecraft.server.level.ServerChunkCache): only the members this mod calls.
package net.minecraft.server.level;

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

	public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
		this.level = level;
		this.generator = generator;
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
		return 0;
	}

	public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
	}

	public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
	}
}
