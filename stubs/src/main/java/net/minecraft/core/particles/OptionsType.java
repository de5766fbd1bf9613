// Stand-in for Minecraft (particle types with options, package-private helper of net.minecraft.core.particles.ParticleTypes): only the members this mod calls.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A particle type whose options carry data (the stand-in's codecs do not encode it). */
final class OptionsType<T extends ParticleOptions> extends ParticleType<T> {
	OptionsType() {
		super(false);
	}

	@Override
	public MapCodec<T> codec() {
		return new MapCodec<>();
	}

	@Override
	public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
		return StreamCodec.of((buf, v) -> {
		}, buf -> null);
	}
}
