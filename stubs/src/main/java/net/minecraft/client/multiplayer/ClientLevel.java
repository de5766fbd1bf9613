// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientLevel): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final List<Entity> entities = new ArrayList<>();
	private final ClientChunkCache chunkSource = new ClientChunkCache();

	public ClientLevel(ResourceKey<Level> dimension) {
		super(dimension, true);
	}

	public ClientChunkCache getChunkSource() {
		return chunkSource;
	}

	public Iterable<Entity> entitiesForRendering() {
		return entities;
	}
}
