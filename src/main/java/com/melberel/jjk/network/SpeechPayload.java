/*
 * Delivers a caption for one entity from server to client. The entity is identified by its network
 * id, and the caption has a main line, a second line, a duration in ticks and a color.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Makes an entity speak (server → client): a two-line caption ({@code text}
 * and {@code second}) shown for {@code ticks} in {@code color}.
 */
public record SpeechPayload(int entity, Component text, Component second, int ticks, int color) implements CustomPacketPayload {
    public static final Type<SpeechPayload> TYPE = new Type<>(JJK.id("speech"));
    /**
     * Both lines use the trusted component codec, the entity id and ticks are VarInts, and color
     * is a fixed INT, all in the same order as the record components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeechPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpeechPayload::entity,
            ComponentSerialization.TRUSTED_STREAM_CODEC, SpeechPayload::text,
            ComponentSerialization.TRUSTED_STREAM_CODEC, SpeechPayload::second,
            ByteBufCodecs.VAR_INT, SpeechPayload::ticks,
            ByteBufCodecs.INT, SpeechPayload::color,
            SpeechPayload::new);

    /** Plain-text convenience. */
    public SpeechPayload(int entity, String text, String second, int ticks, int color) {
        // Wraps both strings as literal text, so unlike RevealPayload's String constructor it
        // never turns a string into a translation key.
        this(entity, Component.literal(text), Component.literal(second), ticks, color);
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
