package com.melberel.jjk.technique.shrine;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.cursemanipulation.CurseMount;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.technique.tenshadows.NueFlight;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server input for air movement: a shrine air step, starting or stopping the held hover
 * ({@link ShrineHover}), or the flight call of whichever flight technique the sorcerer has (curse mount,
 * Nue flight, or Cursed Flight).
 */
public record AirJumpPayload(int kind) implements CustomPacketPayload {

    public static final int JUMP = 0;
    public static final int HOVER_START = 1;
    public static final int HOVER_STOP = 2;
    /** The flight call, picked by the sorcerer's technique: curse mount, Nue, or Cursed Flight. */
    public static final int FLY = 3;

    public static final Type<AirJumpPayload> TYPE = new Type<>(JJK.id("air_jump"));

    /**
     * Kind travels as a VarInt; an unknown value other than FLY falls through to the shrine air
     * step.
     */
    public static final StreamCodec<ByteBuf, AirJumpPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, AirJumpPayload::kind, AirJumpPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AirJumpPayload payload, IPayloadContext context) {
        // Packets from a dead or spectating player are dropped before any sorcerer data is read.
        if (!(context.player() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) return;
        SorcererData data = player.getData(ModAttachments.SORCERER);

        // Hover may be stopped even while confiscated
        if (payload.kind() != HOVER_STOP && Confiscation.active(player)) return;

        // Hover start and stop skip the awakened and stun checks, so a stunned player can still
        // let go of a hover.
        if (payload.kind() == HOVER_START || payload.kind() == HOVER_STOP) {
            ShrineHover.set(player, data, payload.kind() == HOVER_START);
            return;
        }
        if (!data.awakened() || data.stun() > 0) return;

        // Only the first matching technique answers FLY, in the order curse mount, Nue, Cursed
        // Flight; with none of them the packet does nothing.
        if (payload.kind() == FLY) {
            if (data.hasTechnique("curse_manipulation")) CurseMount.airCall(player, data);
            else if (data.hasTechnique("ten_shadows")) NueFlight.airCall(player, data);
            else if (data.hasTechnique("sky_manipulation")) CursedFlight.skyCall(player, data);
        } else if (data.hasTechnique("shrine")) ShrineDetails.airStep(player, data, true);
    }
}
