package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server → clients: jitter this entity for {@code ticks}.
 */
public record JitterPayload(int entityId, int ticks) implements CustomPacketPayload {

	public static final Type<JitterPayload> TYPE = new Type<>(JJK.id("jitter"));
	public static final StreamCodec<ByteBuf, JitterPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, JitterPayload::entityId,
			ByteBufCodecs.VAR_INT, JitterPayload::ticks,
			JitterPayload::new);

	/** The standard jitter — 4 ticks (~0.2s). */
	public static void send(Entity e) { send(e, 4); }

	/** Jitter {@code e} for {@code ticks} at its tracking players and itself (server-side; no-op client-side). */
	public static void send(Entity e, int ticks) {
		// Only the server sends; on a client call nothing happens. The entity itself receives it
		// too, so a jittered player sees their own effect.
		if (!e.level().isClientSide())
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, new JitterPayload(e.getId(), ticks));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
