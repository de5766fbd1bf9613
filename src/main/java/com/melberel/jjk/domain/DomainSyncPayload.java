/*
 * Carries the render state of a list of domains to the client as a custom payload. CODEC writes
 * each View field by field and then its Extra, and the decoder reads them back in exactly the same
 * order and widths, so a field added, removed or moved on one side must be mirrored on the other.
 * Many fields go over the wire narrower than their Java type, as shorts or bytes, so only values
 * within those ranges survive unchanged. Strings and the spec id are prefixed by one length byte
 * and capped at 255 bytes.
 */
package com.melberel.jjk.domain;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Everything a client needs to draw the domains around them.
 */
public record DomainSyncPayload(List<View> domains) implements CustomPacketPayload {

    /**
     * Identifier returned by type(), built from the id "domain_sync".
     */
    public static final Type<DomainSyncPayload> TYPE = new Type<>(JJK.id("domain_sync"));

    /**
     * Domain-specific rendering data, always written for every view.
     */
    public record Extra(String specId, int ownerId, int chargeTicks,
                        int burstStyle, int burstParam, int implodeStyle, int screenColor,
                        int impactA, int impactB, float tilt, float bars, float shake,
                        float lookYaw, int lookSeed,
                        float[] params, int group, int joinOrder, int groupSeed,
                        float sectorFrom, float sectorSpan, boolean held,
                        String name, String subtitle, int windowLeft) {
        /**
         * Default Extra: empty spec id and strings, ownerId and group -1, screen and impact
         * colours -1, no params, and sectorSpan 6.2831855f, which is 2π as a float, so the sector
         * starts at 0 and covers a full turn.
         */
        public static final Extra NONE = new Extra("", -1, 0, 0, 0, 0, -1, -1, -1, 0f, 0f, 0f, 0f, 0, new float[0],
            -1, 0, 0, 0f, 6.2831855f, false, "", "", 0);
    }

    /**
     * Per-domain render state.
     */
    public record View(int id, double x, double y, double z, float radius, int age,
                       int burstTick, int expandTicks,
                       int outside, int skyTop, int horizon, int fogColor, float fogDistance,
                       int outsideLook, int insideLook,
                       int accent, boolean walls, int metronome,
                       int closing, int implodeTicks,
                       double ix, double iy, double iz, int clashAge, double cx, double cy, double cz, int clashColor, int takeoverAge,
                       Extra extra) {}

    public static final StreamCodec<ByteBuf, DomainSyncPayload> CODEC = StreamCodec.of(
        (buf, p) -> {
            // The count is written as a short and read back signed, so the list holds at most
            // 32767 views.
            buf.writeShort(p.domains.size());
            for (View v : p.domains) {
                buf.writeInt(v.id);
                buf.writeDouble(v.x);
                buf.writeDouble(v.y);
                buf.writeDouble(v.z);
                buf.writeFloat(v.radius);
                buf.writeInt(v.age);
                // Tick counters sent as shorts are sign-extended on read; values outside
                // -32768..32767 do not come back unchanged.
                buf.writeShort(v.burstTick);
                buf.writeShort(v.expandTicks);
                buf.writeInt(v.outside);
                buf.writeInt(v.skyTop);
                buf.writeInt(v.horizon);
                buf.writeInt(v.fogColor);
                buf.writeFloat(v.fogDistance);
                // Bytes keep only the low 8 bits and are read back signed, so a look index of 200
                // would arrive as -56.
                buf.writeByte(v.outsideLook);
                buf.writeByte(v.insideLook);
                buf.writeInt(v.accent);
                buf.writeBoolean(v.walls);
                buf.writeByte(v.metronome);
                buf.writeShort(v.closing);
                buf.writeShort(v.implodeTicks);
                buf.writeDouble(v.ix);
                buf.writeDouble(v.iy);
                buf.writeDouble(v.iz);
                buf.writeShort(v.clashAge);
                buf.writeDouble(v.cx);
                buf.writeDouble(v.cy);
                buf.writeDouble(v.cz);
                buf.writeInt(v.clashColor);
                // takeoverAge is capped so it stays inside the short range: an age of 40000 is
                // sent as 30000.
                buf.writeShort(Math.min(30000, v.takeoverAge));
                Extra x = v.extra;
                // Capping at 255 bytes keeps the length byte consistent with readUnsignedByte on
                // the other side; without the cap a 256-byte id would write a length byte of 0.
                byte[] id = x.specId.getBytes(StandardCharsets.UTF_8);
                buf.writeByte(Math.min(255, id.length));
                buf.writeBytes(id, 0, Math.min(255, id.length));
                buf.writeInt(x.ownerId);
                buf.writeShort(x.chargeTicks);
                buf.writeByte(x.burstStyle);
                buf.writeShort(x.burstParam);
                buf.writeByte(x.implodeStyle);
                buf.writeInt(x.screenColor);
                buf.writeInt(x.impactA);
                buf.writeInt(x.impactB);
                buf.writeFloat(x.tilt);
                buf.writeFloat(x.bars);
                buf.writeFloat(x.shake);
                buf.writeFloat(x.lookYaw);
                buf.writeInt(x.lookSeed);
                // The params count is read with readUnsignedByte, so 0 to 255 floats round-trip.
                buf.writeByte(x.params.length);
                for (float f : x.params) buf.writeFloat(f);
                buf.writeInt(x.group);
                buf.writeByte(x.joinOrder);
                buf.writeInt(x.groupSeed);
                buf.writeFloat(x.sectorFrom);
                buf.writeFloat(x.sectorSpan);
                buf.writeBoolean(x.held);
                writeString(buf, x.name);
                writeString(buf, x.subtitle);
                buf.writeShort(x.windowLeft);
            }
        },
        buf -> {
            // Reads mirror the encoder above; a mismatch in any width shifts every later field.
            int n = buf.readShort();
            List<View> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Java evaluates constructor arguments left to right, so these reads happen in
                // parameter order, which is the write order; readExtra comes last because Extra is
                // written last in each view.
                out.add(new View(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readInt(), buf.readShort(), buf.readShort(),
                    buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readFloat(),
                    buf.readByte(), buf.readByte(),
                    buf.readInt(), buf.readBoolean(), buf.readByte(),
                    buf.readShort(), buf.readShort(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readShort(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readShort(),
                    readExtra(buf)));
            }
            return new DomainSyncPayload(out);
        });

    /**
     * Decodes the Extra block in the same order the encoder wrote it, reading the spec id and
     * params lengths as unsigned bytes to match the capped writes.
     */
    private static Extra readExtra(ByteBuf buf) {
        byte[] id = new byte[buf.readUnsignedByte()];
        buf.readBytes(id);
        String specId = new String(id, StandardCharsets.UTF_8);
        int owner = buf.readInt();
        int charge = buf.readShort();
        // Style and order fields are signed bytes, so they read back within -128..127.
        int burst = buf.readByte();
        int param = buf.readShort();
        int implode = buf.readByte();
        int screen = buf.readInt();
        int impactA = buf.readInt();
        int impactB = buf.readInt();
        float tilt = buf.readFloat();
        float bars = buf.readFloat();
        float shake = buf.readFloat();
        float yaw = buf.readFloat();
        int seed = buf.readInt();
        float[] params = new float[buf.readUnsignedByte()];
        for (int i = 0; i < params.length; i++) params[i] = buf.readFloat();
        int group = buf.readInt();
        int order = buf.readByte();
        int groupSeed = buf.readInt();
        float from = buf.readFloat();
        float span = buf.readFloat();
        boolean held = buf.readBoolean();
        String name = readString(buf);
        String subtitle = readString(buf);
        int window = buf.readShort();
        return new Extra(specId, owner, charge, burst, param, implode, screen, impactA, impactB, tilt, bars, shake, yaw, seed, params,
            group, order, groupSeed, from, span, held, name, subtitle, window);
    }

    /** Writes a length-prefixed UTF-8 string, truncated to 255 bytes. */
    private static void writeString(ByteBuf buf, String s) {
        // Length is the UTF-8 byte count, not the character count: "é" takes two bytes.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(255, b.length);
        buf.writeByte(n);
        buf.writeBytes(b, 0, n);
    }

    private static String readString(ByteBuf buf) {
        // Reads one unsigned length byte, then exactly that many bytes, as written by writeString.
        byte[] b = new byte[buf.readUnsignedByte()];
        buf.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Returns the shared TYPE so every instance reports the same payload identifier.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
