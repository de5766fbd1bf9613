/*
 * Sends a directed blood hit with a hand-written codec: a VarInt entity id, four single bytes, a
 * boolean and a final byte for death. The encoder and the decoder must list the fields in the same
 * order, or every field after a mismatch is misread.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Directed blood hit on an entity: damage, direction and height, each sent as
 * an unsigned byte, plus a death value.
 */
public record BloodPayload(int entityId, int dmg, int yaw, int pitch, int height, boolean dir, int death) implements CustomPacketPayload {
    public static final Type<BloodPayload> TYPE = new Type<>(JJK.id("blood"));
    /**
     * writeByte keeps only the low 8 bits and readUnsignedByte returns 0 to 255, so only values in
     * 0–255 survive the trip. For example, a dmg of 300 arrives as 44 and -1 arrives as 255.
     */
    public static final StreamCodec<ByteBuf, BloodPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.entityId);
                buf.writeByte(p.dmg);
                buf.writeByte(p.yaw);
                buf.writeByte(p.pitch);
                buf.writeByte(p.height);
                buf.writeBoolean(p.dir);
                buf.writeByte(p.death);
            },
            buf -> new BloodPayload(ByteBufCodecs.VAR_INT.decode(buf), buf.readUnsignedByte(), buf.readUnsignedByte(),
                    buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readBoolean(), buf.readUnsignedByte())
    );

    /** Hit without a death value (0). */
    public BloodPayload(int entityId, int dmg, int yaw, int pitch, int height, boolean dir) {
        // A death byte of 0 is still written, so the wire size is the same for both constructors.
        this(entityId, dmg, yaw, pitch, height, dir, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
