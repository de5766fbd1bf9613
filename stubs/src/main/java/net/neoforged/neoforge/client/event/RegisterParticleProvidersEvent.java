// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
	/** Makes one particle of a type (or null for none). */
	@FunctionalInterface
	public interface ParticleProvider<T extends ParticleOptions> {
		Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
				double zSpeed, RandomSource random);
	}

	/** Makes a type's particle provider once its sprites are known. */
	@FunctionalInterface
	public interface SpriteParticleRegistration<T extends ParticleOptions> {
		ParticleProvider<T> create(SpriteSet sprites);
	}

	public RegisterParticleProvidersEvent() {
	}

	public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
			SpriteParticleRegistration<T> registration) {
		Minecraft.getInstance().particleEngine.register(type, registration);
	}
}
