package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Six Eyes marks a target entity for {@code ticks} (server → client). Sent only
 * to the user, and only when the user is a player.
 */
public record SixEyesMarkPayload(int entityId, int ticks) implements CustomPacketPayload {
    public static final Type<SixEyesMarkPayload> TYPE = new Type<>(JJK.id("six_eyes_mark"));
    /**
     * Both the entity id and ticks are VAR_INT.
     */
    public static final StreamCodec<ByteBuf, SixEyesMarkPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SixEyesMarkPayload::entityId,
            ByteBufCodecs.VAR_INT, SixEyesMarkPayload::ticks,
            SixEyesMarkPayload::new);

    /**
     * Sends nothing when the user is not a server player, so mobs using Six Eyes produce no
     * packet.
     */
    public static void send(Entity user, Entity target, int ticks) {
        if (user instanceof ServerPlayer sp) {
            // The target's network id is sent, which is how the client finds the entity to mark.
            PacketDistributor.sendToPlayer(sp, new SixEyesMarkPayload(target.getId(), ticks));
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
