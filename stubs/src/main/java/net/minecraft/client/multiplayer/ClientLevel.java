// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientLevel): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final ClientChunkCache chunkSource = new ClientChunkCache();
	/** The client's copy of the registries, as the server sent them: the same data the server's levels hold. */
	private final RegistryAccess registryAccess = new RegistryAccess();

	public ClientLevel(ResourceKey<Level> dimension) {
		super(dimension, true);
	}

	/** One client tick: its game time advances with the server's; its time of day advances on its own (the server's time set and advance_time rule don't reach it). */
	public void tick(BooleanSupplier hasTimeLeft) {
		gameTime++;
		clockTime++;
	}

	@Override
	public RegistryAccess registryAccess() {
		return registryAccess;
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
		// The limiter and range flags are ignored here, unlike Minecraft.
		Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
	}

	@Override
	public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx,
			double dy, double dz) {
		Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
	}

	/** Played by the client's sound manager. */
	@Override
	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
			boolean distanceDelay) {
		// distanceDelay is ignored; Minecraft delays far sounds when it is set.
		Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
	}

	/** A sound the client's player makes plays here; others come from the server. */
	@Override
	public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
		if (except != null && except == Minecraft.getInstance().player) playLocalSound(x, y, z, sound, source, volume, pitch, false);
	}

	/** The players it holds: the client's own and its copies of the others. */
	@Override
	public List<AbstractClientPlayer> players() {
		List<AbstractClientPlayer> out = new ArrayList<>();
		for (Entity e : entities) if (e instanceof AbstractClientPlayer p && !p.isRemoved()) out.add(p);
		return out;
	}

	public Iterable<Entity> entitiesForRendering() {
		return entities;
	}
}
