/*
 * Carries the entity id and duration of a brief camera lock from server to client; ModNetwork
 * registers it with its codec only, and this file has no handler.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A short camera nudge: lock the player's view onto {@code entityId} for
 * {@code ticks} (server → client).
 */
public record LookLockPayload(int entityId, int ticks) implements CustomPacketPayload {
    public static final Type<LookLockPayload> TYPE = new Type<>(JJK.id("look_lock"));
    /**
     * The id is written as a fixed four-byte INT while ticks uses a VarInt, so short durations
     * take one byte.
     */
    public static final StreamCodec<ByteBuf, LookLockPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, LookLockPayload::entityId,
            ByteBufCodecs.VAR_INT, LookLockPayload::ticks,
            LookLockPayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
