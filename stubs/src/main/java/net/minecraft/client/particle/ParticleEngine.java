// Stand-in for Minecraft (net.minecraft.client.particle.ParticleEngine): only the members this mod calls.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent.ParticleProvider;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent.SpriteParticleRegistration;

/** The particle providers by type, each made once with its type's sprite set; the particles made tick, none is drawn. */
public class ParticleEngine {
	private final Map<SingleQuadParticle.Layer, ParticleGroup<?>> particles = new HashMap<>();
	private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
	private static final int MAX = 16384;
	private final ArrayDeque<Particle> live = new ArrayDeque<>();

	/** The type's provider, made from its sprite set: no texture is loaded, so the one sprite is the missing one. */
	public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
		TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(Identifier.withDefaultNamespace("missingno"), 16, 16));
		providers.put(type, registration.create(new SpriteSet() {
			@Override
			public TextureAtlasSprite get(int index, int max) {
				return sprite;
			}

			@Override
			public TextureAtlasSprite first() {
				return sprite;
			}
		}));
	}

	/** A particle of the options' type made by its provider in the client level, and added; null if none is made. */
	@SuppressWarnings("unchecked")
	public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xSpeed,
			double ySpeed, double zSpeed) {
		ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
		ClientLevel level = Minecraft.getInstance().level;
		if (provider == null || level == null) return null;
		Particle particle = provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed, level.getRandom());
		if (particle != null) add(particle);
		return particle;
	}

	/** Into the live particles; past the engine's cap the oldest go. */
	public void add(Particle particle) {
		live.addLast(particle);
		while (live.size() > MAX) live.pollFirst().remove();
	}

	/** One client tick: each live particle ticks; the removed ones are dropped. */
	public void tick() {
		for (Particle p : List.copyOf(live)) if (p.isAlive()) p.tick();
		live.removeIf(p -> !p.isAlive());
	}

	/** How many particles are live. */
	public String countParticles() {
		return String.valueOf(live.size());
	}
}
