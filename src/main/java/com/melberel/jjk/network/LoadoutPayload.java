/*
 * Carries a client request to put a move into one slot of one loadout preset and applies it on the
 * server. The preset and slot travel as VarInts and the move as a UTF-8 string. ModNetwork binds
 * handle as the receiver for this type.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;
import com.melberel.jjk.sorcerer.SorcererManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Change a single preset slot (client → server). */
public record LoadoutPayload(int preset, int slot, String move) implements CustomPacketPayload {
    public static final Type<LoadoutPayload> TYPE = new Type<>(JJK.id("loadout"));
    /**
     * Fields are written and read in the listed order, which must match the record's component
     * order for the constructor reference to rebuild it.
     */
    public static final StreamCodec<ByteBuf, LoadoutPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, LoadoutPayload::preset,
            ByteBufCodecs.VAR_INT, LoadoutPayload::slot,
            ByteBufCodecs.STRING_UTF8, LoadoutPayload::move,
            LoadoutPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(LoadoutPayload p, IPayloadContext ctx) {
        // Only a server-side player gets the slot change; in any other context the packet is
        // dropped without effect.
        if (ctx.player() instanceof ServerPlayer sp) {
            SorcererManager.setSlot(sp, p.preset(), p.slot(), p.move());
        }
    }
}
