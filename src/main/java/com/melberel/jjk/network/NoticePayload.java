/*
 * Sends a batch of text lines to one player's feed overlay, along with a display lifetime in
 * ticks. The static send method measures the lines to pick that lifetime, wraps them in the record
 * and hands it to PacketDistributor for that player alone.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pushes lines into the feed overlay (server → client). {@code ticks} is the
 * lifetime of the notice.
 */
public record NoticePayload(List<Component> lines, int ticks) implements CustomPacketPayload {
    public static final Type<NoticePayload> TYPE = new Type<>(JJK.id("notice"));
    /**
     * ByteBufCodecs.list(16) bounds the line list at 16 entries, so a notice with more lines fails
     * to encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NoticePayload> CODEC = StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC.apply(
                    ByteBufCodecs.list(16)),
            NoticePayload::lines,
            ByteBufCodecs.VAR_INT, NoticePayload::ticks,
            NoticePayload::new);

    /** Sends the given component lines to the player's feed; lifetime scales with length. */
    public static void send(ServerPlayer p, Component... lines) {
        int chars = 0;
        for (Component c : lines) chars += c.getString().length();
        // The lifetime is 60 ticks plus two per character, capped at 280. For example, lines of 20
        // and 30 characters give 60 + 100 = 160, and anything from 110 characters up gets 280.
        int life = Math.min(280, 60 + chars * 2);
        PacketDistributor.sendToPlayer(p, new NoticePayload(List.of(lines), life));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
