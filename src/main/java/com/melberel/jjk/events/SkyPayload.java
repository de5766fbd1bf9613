/*
 * Carries one float, the strength of a world event's sky effect, from server to client.
 */
package com.melberel.jjk.events;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: the strength of the sky effect for a world event.
 */
public record SkyPayload(float strength) implements CustomPacketPayload {

    public static final Type<SkyPayload> TYPE = new Type<>(JJK.id("event_sky"));
    /**
     * Maps a bare float to and from the record, so the wire form is only the strength.
     */
    public static final StreamCodec<ByteBuf, SkyPayload> CODEC = ByteBufCodecs.FLOAT.map(
            SkyPayload::new, SkyPayload::strength);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE constant, so every instance reports the same payload id.
        return TYPE;
    }
}
