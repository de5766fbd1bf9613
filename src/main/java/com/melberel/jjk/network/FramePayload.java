package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: a frame turning on or off for an entity, with its yaw, duration and glass flag. */
public record FramePayload(int entity, boolean on, float yaw, int ticks, boolean glass) implements CustomPacketPayload {
	public static final Type<FramePayload> TYPE = new Type<>(JJK.id("frame"));
	/**
	 * Wire order is entity, on, yaw, ticks, glass; changing it breaks decoding on the other side.
	 */
	public static final StreamCodec<ByteBuf, FramePayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, FramePayload::entity,
			ByteBufCodecs.BOOL, FramePayload::on,
			ByteBufCodecs.FLOAT, FramePayload::yaw,
			ByteBufCodecs.VAR_INT, FramePayload::ticks,
			ByteBufCodecs.BOOL, FramePayload::glass,
			FramePayload::new);
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
