/*
 * Describes a client toast from server to client by kind, an integer value, a color and up to 16
 * icon strings.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fires a client toast (server → client) for milestones such as awakening or
 * Heavenly Restriction.
 */
public record ToastPayload(int kind, int value, int color, List<String> icons)
        implements CustomPacketPayload {

    /**
     * Toast kinds run from 0 to 4 and are carried as a VarInt in the kind field.
     */
    public static final int AWAKEN = 0;
    public static final int HEAVENLY = 1;
    public static final int GRADE = 2;
    public static final int MOVE = 3;
    public static final int FLIGHT = 4;
    public static final Type<ToastPayload> TYPE = new Type<>(JJK.id("toast"));
    /**
     * The icon list is written as a count followed by UTF-8 strings and is bounded at 16 entries,
     * so a longer list cannot be encoded.
     */
    public static final StreamCodec<ByteBuf, ToastPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ToastPayload::kind,
            ByteBufCodecs.VAR_INT, ToastPayload::value,
            ByteBufCodecs.INT, ToastPayload::color,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(16)), ToastPayload::icons,
            ToastPayload::new);

    public static void send(ServerPlayer player, int kind, int value, int color, List<String> icons) {}
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
