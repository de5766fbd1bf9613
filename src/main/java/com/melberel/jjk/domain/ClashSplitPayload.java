package com.melberel.jjk.domain;

import com.melberel.jjk.JJK;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server → nearby clients: both sides of a domain clash (color, owner name, domain name) and which of
 * them won, for the split screen.
 */
public record ClashSplitPayload(int ticks, List<Side> sides) implements CustomPacketPayload {

    /** One end of the clash as the viewer needs to see it. */
    public record Side(int color, Component owner, Component domain, boolean winner) {
        /**
         * Field order here is the wire order; encode and decode both go through this one
         * composite, so reordering changes the packet format for both ends at once.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Side> CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, Side::color,
                ComponentSerialization.STREAM_CODEC, Side::owner,
                ComponentSerialization.STREAM_CODEC, Side::domain,
                ByteBufCodecs.BOOL, Side::winner,
                Side::new);

        static Side of(DomainManager.Domain d, boolean winner) {
            return new Side(d.color(), name(d.owner()), d.active.nameComponent(), winner);
        }
    }

    public static final CustomPacketPayload.Type<ClashSplitPayload> TYPE =
            new CustomPacketPayload.Type<>(JJK.id("clash_split"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClashSplitPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ClashSplitPayload::ticks,
            Side.CODEC.apply(ByteBufCodecs.list(16)), ClashSplitPayload::sides,
            ClashSplitPayload::new);

    /**
     * Outcome 1 marks the first side as winner and 2 the second; any other value, such as 0, marks
     * neither, which deadHeat then reports as true.
     */
    static ClashSplitPayload of(int ticks, DomainManager.Domain a, DomainManager.Domain b, int outcome) {
        return new ClashSplitPayload(ticks, List.of(Side.of(a, outcome == 1), Side.of(b, outcome == 2)));
    }

    /** True when no side is marked as the winner. */
    public boolean deadHeat() {
        // An empty side list also counts as a dead heat, since no winner is found.
        for (Side s : sides) if (s.winner) return false;
        return true;
    }

    private static Component name(@Nullable net.minecraft.world.entity.LivingEntity e) {
        // A missing owner shows as a literal question mark so the client always has a name to
        // draw.
        return e == null ? Component.literal("?") : e.getDisplayName();
    }

    /** Send the payload to every player in the level within 1.5x the radius plus 8 blocks of the
     *  center. No-op for a null payload. */
    static void send(ServerLevel level, Vec3 center, double radius, @Nullable ClashSplitPayload p) {
        if (p == null) return;
        for (ServerPlayer sp : level.players()) {
            // Example: a radius of 10 reaches players closer than 23 blocks (10 * 1.5 + 8); the
            // comparison is strict, so a player exactly at 23 is skipped.
            if (sp.position().distanceTo(center) < radius * 1.5 + 8) {
                PacketDistributor.sendToPlayer(sp, p);
            }
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
