/*
 * Carries one coloured flare at a world position to the client, with a size and a lifetime in
 * ticks.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: a coloured flare at a world position, with a size and a lifetime in {@code ticks}.
 */
public record FarFlarePayload(double x, double y, double z, int color, float size, int ticks) implements CustomPacketPayload {

	public static final Type<FarFlarePayload> TYPE = new Type<>(JJK.id("far_flare"));
	/**
	 * Fields go on the wire in the listed order: three doubles for the position, the colour as a
	 * fixed four-byte int, the size as a float and the tick count as a var-int.
	 */
	public static final StreamCodec<ByteBuf, FarFlarePayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.DOUBLE, FarFlarePayload::x, ByteBufCodecs.DOUBLE, FarFlarePayload::y,
			ByteBufCodecs.DOUBLE, FarFlarePayload::z, ByteBufCodecs.INT, FarFlarePayload::color,
			ByteBufCodecs.FLOAT, FarFlarePayload::size, ByteBufCodecs.VAR_INT, FarFlarePayload::ticks,
			FarFlarePayload::new);

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
