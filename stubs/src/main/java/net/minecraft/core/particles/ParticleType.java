// Stand-in for Minecraft (net.minecraft.core.particles.ParticleType): only the members this mod calls.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of particle with options of type T. */
public abstract class ParticleType<T extends ParticleOptions> {
	private final boolean overrideLimiter;

	protected ParticleType(boolean overrideLimiter) {
		this.overrideLimiter = overrideLimiter;
	}

	public abstract MapCodec<T> codec();

	public abstract StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();
}
