/*
 * Carries one particle-effect command to the client. A pattern id picks the shape, two points
 * anchor it, and the particle, size, count and speed tune it. The pattern ids are plain ints
 * matched against the constants below, and the codec writes the seven fields in record order.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Server → client command: play an effect {@code pattern} using two world points {@code a}/{@code b}, with a
 * given particle, size, count and speed.
 */
public record FxPayload(int pattern, ParticleOptions particle, Vec3 a, Vec3 b, float size, int count, float speed)
		implements CustomPacketPayload {

	/**
	 * Pattern ids travel as var-ints in pattern, so the receiver must use the same numbering.
	 * Renumbering or reusing a value changes which effect an existing sender gets.
	 */
	public static final int LINE = 0;
	public static final int RING = 1;
	public static final int SPHERE = 2;
	public static final int BURST = 3;
	public static final int SPIRAL = 4;
	public static final int BOLT = 5;
	public static final int DOME = 6;
	public static final int PILLAR = 7;
	public static final int CONE = 8;
	public static final int VORTEX = 9;
	public static final int CRACKS = 10;
	public static final int HELIX = 11;
	public static final int DISC = 12;
	public static final int SINGLE = 13;
	public static final int SPARKS = 14;
	public static final int GATHER = 15;
	public static final int IMPACT = 16;
	public static final int RELEASE = 17;
	public static final int CHARGE = 18;
	public static final int AURA = 19;
	public static final int BEAM = 20;
	public static final int SLASH = 21;
	public static final int LIGHTNING = 22;
	public static final int GLYPHS = 23;
	public static final int SHOCKWAVE = 24;
	public static final int SMOKE = 25;
	public static final int EMBERS = 26;
	public static final int DEBRIS = 27;
	public static final int DUST_WAVE = 28;
	public static final int STREAKS = 29;
	public static final int SFX = 30;
	public static final int HIT = 31;
	public static final int EXPLOSION = 32;
	public static final int FLASH = 33;
	public static final int BLACK_FLASH = 34;

	public static final Type<FxPayload> TYPE = new Type<>(JJK.id("fx"));
	/**
	 * This codec needs a RegistryFriendlyByteBuf rather than a plain ByteBuf because
	 * ParticleTypes.STREAM_CODEC writes the particle type through the registry. The two points go
	 * as Vec3 and count as a var-int.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, FxPayload::pattern,
			ParticleTypes.STREAM_CODEC, FxPayload::particle,
			Vec3.STREAM_CODEC, FxPayload::a,
			Vec3.STREAM_CODEC, FxPayload::b,
			ByteBufCodecs.FLOAT, FxPayload::size,
			ByteBufCodecs.VAR_INT, FxPayload::count,
			ByteBufCodecs.FLOAT, FxPayload::speed,
			FxPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
