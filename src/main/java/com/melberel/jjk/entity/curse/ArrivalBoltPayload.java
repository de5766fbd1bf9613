/*
 * Carries one arrival bolt across the network as a custom payload: the ground point it strikes, an
 * int colour and a long random seed.
 */
package com.melberel.jjk.entity.curse;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Payload describing an arrival bolt: the ground point it strikes, its colour, and a random seed.
 */
public record ArrivalBoltPayload(Vec3 ground, int color, long seed) implements CustomPacketPayload {
    public static final Type<ArrivalBoltPayload> TYPE = new Type<>(JJK.id("arrival_bolt"));

    /**
     * Writes the fields in the order Vec3, int, long and reads them back through the canonical
     * constructor, so reordering these pairs changes the wire format.
     */
    public static final StreamCodec<ByteBuf, ArrivalBoltPayload> CODEC = StreamCodec.composite(
            Vec3.STREAM_CODEC, ArrivalBoltPayload::ground,
            ByteBufCodecs.INT, ArrivalBoltPayload::color,
            ByteBufCodecs.LONG, ArrivalBoltPayload::seed,
            ArrivalBoltPayload::new);

    /**
     * Returns the shared TYPE, so every instance is identified by the same id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
