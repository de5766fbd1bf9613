/*
 * Carries Culling Game actions from client to server as an action code, a target string and an
 * amount, encoded as VarInt, UTF-8 string and VarInt in that order. handle passes the whole
 * payload to CullingNet.handle for any ServerPlayer, so the meaning of target and amount for each
 * action is decided there.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;
import com.melberel.jjk.games.CullingNet;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server Culling Game actions. */
public record CullingActionPayload(int action, String target, int amount) implements CustomPacketPayload {
    /**
     * Codes are compared as raw integers after crossing the network, so each value must match
     * between client and server. They need not be contiguous: BOUNTY is 5, apart from the faction
     * block that starts at 10.
     */
    public static final int BOARD = 0;
    public static final int MAP = 1;
    public static final int LEAVE = 2;
    public static final int GIVE = 3;
    public static final int REJOIN = 4;
    /** Faction actions. */
    public static final int F_SYNC = 10;
    public static final int F_CREATE = 11;
    public static final int F_INVITE = 12;
    public static final int F_ACCEPT = 13;
    public static final int F_DECLINE = 14;
    public static final int F_LEAVE = 15;
    public static final int F_RENAME = 16;
    public static final int F_FRIENDLY_FIRE = 17;
    public static final int F_EMBLEM = 18;
    public static final int BOUNTY = 5;

    public static final Type<CullingActionPayload> TYPE = new Type<>(JJK.id("culling_action"));
    public static final StreamCodec<ByteBuf, CullingActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CullingActionPayload::action,
            ByteBufCodecs.STRING_UTF8, CullingActionPayload::target,
            ByteBufCodecs.VAR_INT, CullingActionPayload::amount,
            CullingActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CullingActionPayload p, IPayloadContext ctx) {
        // Payloads whose context player is not a ServerPlayer are ignored.
        if (ctx.player() instanceof ServerPlayer sp) {
            CullingNet.handle(sp, p);
        }
    }
}
