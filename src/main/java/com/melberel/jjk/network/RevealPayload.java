package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Sends a big center reveal, e.g. for a technique or the cast move name
 * (server → client). Kicker, title and subtitle are Components so callers can
 * pass translated text.
 */
public record RevealPayload(Component kicker, Component title, Component subtitle, int color, int ticks)
        implements CustomPacketPayload {

    public static final Type<RevealPayload> TYPE = new Type<>(JJK.id("reveal"));
    /**
     * Components go through the trusted codec, in order kicker, title, subtitle, then color and
     * ticks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RevealPayload> CODEC =
            StreamCodec.composite(
                    ComponentSerialization.TRUSTED_STREAM_CODEC, RevealPayload::kicker,
                    ComponentSerialization.TRUSTED_STREAM_CODEC, RevealPayload::title,
                    ComponentSerialization.TRUSTED_STREAM_CODEC, RevealPayload::subtitle,
                    ByteBufCodecs.INT, RevealPayload::color,
                    ByteBufCodecs.VAR_INT, RevealPayload::ticks,
                    RevealPayload::new);

    /** Reveal with plain text or translation keys; strings starting with {@code jjk.} and containing no space become translatable. */
    public RevealPayload(String kicker, String title, String subtitle, int color, int ticks) {
        // Each string is turned into a Component on its own, so title and subtitle may mix
        // translated and literal text.
        this(text(kicker), text(title), text(subtitle), color, ticks);
    }

    private static Component text(String s) {
        // Only a "jjk." prefix with no spaces counts as a key, so "jjk.move.x" is translated while
        // "jjk. hello" stays literal.
        return s.startsWith("jjk.") && s.indexOf(' ') < 0 ? Component.translatable(s) : Component.literal(s);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
