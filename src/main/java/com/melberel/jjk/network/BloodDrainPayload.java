/*
 * Sends a blood-drain sphere as three doubles for the centre and a float radius, written and read
 * in x, y, z, radius order. The record defines only the type and the codec.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Blood drain sphere: centre and radius. */
public record BloodDrainPayload(double x, double y, double z, float radius) implements CustomPacketPayload {
    public static final Type<BloodDrainPayload> TYPE = new Type<>(JJK.id("blood_drain"));
    /**
     * Doubles keep the centre at full world-coordinate precision; the radius goes as a four-byte
     * float.
     */
    public static final StreamCodec<ByteBuf, BloodDrainPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, BloodDrainPayload::x,
            ByteBufCodecs.DOUBLE, BloodDrainPayload::y,
            ByteBufCodecs.DOUBLE, BloodDrainPayload::z,
            ByteBufCodecs.FLOAT, BloodDrainPayload::radius,
            BloodDrainPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
