/*
 * Carries an entity's path of up to 96 points from the server to the players tracking it and to
 * the entity itself. send trims the list to that limit before encoding, and the codec rejects
 * longer lists when decoding. handle queues arriving payloads in PENDING for client code to drain.
 */
package com.melberel.jjk.technique.projectionsorcery;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Путь сущности (до 96 точек) для отрисовки на клиенте; {@code perTick} передаётся клиенту как есть.
 */
public record GhostPathPayload(int entityId, List<Vec3> points, int perTick) implements CustomPacketPayload {

    public static final Type<GhostPathPayload> TYPE = new Type<>(JJK.id("ghost_path"));

    /**
     * The point list is capped at 96, matching the truncation in send.
     */
    public static final StreamCodec<ByteBuf, GhostPathPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GhostPathPayload::entityId,
            Vec3.STREAM_CODEC.apply(ByteBufCodecs.list(96)), GhostPathPayload::points,
            ByteBufCodecs.VAR_INT, GhostPathPayload::perTick,
            GhostPathPayload::new);

    /** Полученные пакеты ждут обработки на клиенте; очередь ограничена 16 элементами. */
    public static final ConcurrentLinkedQueue<GhostPathPayload> PENDING = new ConcurrentLinkedQueue<>();

    public static void send(Entity runner, List<Vec3> points, int perTick) {
        // Only the server sends; calls on the client do nothing.
        if (runner.level().isClientSide()) return;
        // Takes the first 96 points and copies them with List.copyOf, so later changes to the
        // caller's list do not reach the payload; a null point throws.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(runner,
                new GhostPathPayload(runner.getId(), List.copyOf(points.subList(0, Math.min(96, points.size()))), perTick));
    }

    public static void handle(GhostPathPayload p, IPayloadContext ctx) {
        // While 16 payloads are waiting, new ones are dropped rather than replacing older entries.
        if (PENDING.size() < 16) PENDING.add(p);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
