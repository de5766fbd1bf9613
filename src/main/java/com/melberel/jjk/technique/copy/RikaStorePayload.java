package com.melberel.jjk.technique.copy;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.higuruma.Confiscation;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client request to load the Copy entry stored under {@code key}. The server only acts for a living,
 * awakened player whose technique isn't confiscated, and syncs when the load succeeds.
 */
public record RikaStorePayload(String key) implements CustomPacketPayload {

    public static final Type<RikaStorePayload> TYPE = new Type<>(JJK.id("rika_store"));
    /**
     * Keys longer than 96 characters fail decoding, so the packet is rejected before handle runs.
     */
    public static final StreamCodec<ByteBuf, RikaStorePayload> CODEC =
        StreamCodec.composite(ByteBufCodecs.stringUtf8(96), RikaStorePayload::key, RikaStorePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RikaStorePayload payload, IPayloadContext ctx) {
        // Dead players and non-server contexts are ignored.
        if (!(ctx.player() instanceof ServerPlayer player) || !player.isAlive()) return;
        SorcererData data = player.getData(ModAttachments.SORCERER);
        // Both checks happen before load, so a refused request changes nothing and sends no sync.
        if (!data.awakened() || Confiscation.refuses(player)) return;
        // Sync only on success; a failed load leaves client and server already matching.
        if (CopyTechnique.load(player, data, payload.key())) SorcererManager.sync(player);
    }
}
