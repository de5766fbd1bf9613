// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientLevel): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final ClientChunkCache chunkSource = new ClientChunkCache();

	public ClientLevel(ResourceKey<Level> dimension) {
		super(dimension, true);
	}

	/** One client tick: its game time advances with the server's. */
	public void tick(BooleanSupplier hasTimeLeft) {
		gameTime++;
	}

	public ClientChunkCache getChunkSource() {
		return chunkSource;
	}

	@Override
	public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
		Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
	}

	@Override
	public void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z,
			double dx, double dy, double dz) {
		Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
	}

	@Override
	public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx,
			double dy, double dz) {
		Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
	}

	public Iterable<Entity> entitiesForRendering() {
		return entities;
	}
}
