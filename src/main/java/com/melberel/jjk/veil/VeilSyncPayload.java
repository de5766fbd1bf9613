/*
 * Carries the Veils a client should draw, each as a View with an id, a centre, a radius, an age
 * and a duration. The record has no encoding of its own, so a hand-written codec writes and reads
 * it field by field.
 */
package com.melberel.jjk.veil;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: the Veils to show, each with position, radius, age and duration. */
public record VeilSyncPayload(List<View> veils) implements CustomPacketPayload {

    public record View(int id, double x, double y, double z, float radius, int age, int duration) {}

    public static final Type<VeilSyncPayload> TYPE = new Type<>(JJK.id("veil_sync"));

    public static final StreamCodec<ByteBuf, VeilSyncPayload> CODEC = StreamCodec.of(
        (buf, p) -> {
            // The wire layout is a 16-bit count, then per View an int, three doubles, a float and
            // two ints, which is 40 bytes each. For example, three Veils take 2 + 3 × 40 = 122
            // bytes.
            buf.writeShort(p.veils.size());
            for (View v : p.veils) {
                buf.writeInt(v.id); buf.writeDouble(v.x); buf.writeDouble(v.y); buf.writeDouble(v.z);
                buf.writeFloat(v.radius); buf.writeInt(v.age); buf.writeInt(v.duration);
            }
        },
        buf -> {
            // The reader must take the fields back in the same order and with the same widths as
            // the writer above.
            int n = buf.readShort();
            List<View> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++)
                list.add(new View(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readInt(), buf.readInt()));
            return new VeilSyncPayload(list);
        });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
