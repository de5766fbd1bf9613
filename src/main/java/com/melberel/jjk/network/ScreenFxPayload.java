/*
 * Tells the client to play one full-screen effect, chosen by an integer kind, for a given number
 * of ticks in a given color.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Triggers a screen-wide visual (server → client).
 *
 * @param kind     one of the effect constants below
 * @param duration effect length in ticks
 * @param color    effect color
 */
public record ScreenFxPayload(int kind, int duration, int color) implements CustomPacketPayload {

    /**
     * Kind values run from 0 to 15 and travel as the raw int. The codec does not check that a
     * received kind is one of these constants, so a new effect needs a value not used here.
     */
    public static final int FLASH = 0;
    public static final int SHAKE = 1;
    public static final int TINT = 2;
    public static final int BLACK_FLASH = 3;
    public static final int VOID = 4;
    public static final int RUMBLE = 5;
    public static final int CINEMATIC = 6;
    public static final int FOV_PUNCH = 7;
    public static final int KICK = 8;
    public static final int HITSTOP = 9;
    public static final int VIGNETTE = 10;
    public static final int SPEEDLINES = 11;
    public static final int CHROMA = 12;
    public static final int FADE = 13;
    public static final int SHAKE_STRONG = 14;
    public static final int ASH = 15;

    public static final Type<ScreenFxPayload> TYPE = new Type<>(JJK.id("screen_fx"));
    /**
     * Kind and duration use VarInts, which take one byte below 128. Color is a fixed four-byte
     * INT, so a packed color with its top bits set still costs four bytes.
     */
    public static final StreamCodec<ByteBuf, ScreenFxPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ScreenFxPayload::kind,
            ByteBufCodecs.VAR_INT, ScreenFxPayload::duration,
            ByteBufCodecs.INT, ScreenFxPayload::color,
            ScreenFxPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
