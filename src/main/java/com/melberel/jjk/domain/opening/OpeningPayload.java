/*
 * Carries one server-to-client opening message whose kind picks between playing a cue at a
 * position and marking a player caught, serialized in a fixed field order.
 */
package com.melberel.jjk.domain.opening;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: play one opening cue at a position ({@link #CUE}), or tell a player they
 *  have been caught by a domain ({@link #CAUGHT}). */
public record OpeningPayload(
        int kind, int domain,
        int cue, double x, double y, double z, float volume, float pitch) implements CustomPacketPayload {

    public static final int CAUGHT = 0;
    public static final int CUE = 1;

    public static final Type<OpeningPayload> TYPE = new Type<>(JJK.id("domain_opening"));

    /**
     * Writer and reader must keep the same order (byte kind, two ints, three doubles, two floats);
     * kind travels as one byte, so only values in a byte's range come back unchanged.
     */
    public static final StreamCodec<ByteBuf, OpeningPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeByte(p.kind);
                buf.writeInt(p.domain);
                buf.writeInt(p.cue);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.volume);
                buf.writeFloat(p.pitch);
            },
            buf -> new OpeningPayload(buf.readByte(), buf.readInt(), buf.readInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat()));

    public static OpeningPayload caught(int domain) {
        // A caught message needs only kind and domain, so cue, position, volume and pitch are
        // zeroed.
        return new OpeningPayload(CAUGHT, domain, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
