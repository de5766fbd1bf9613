/*
 * Receives a technique press or release from the client and runs it on the server. handle returns
 * early unless the player is awakened, alive and not stunned, and also owns and has unlocked a
 * move parsed from the MoveRef string. Heavenly players' heavenly moves go to
 * HeavenlyAbilities.press, and all others go to Casting.press or Casting.release. Either path ends
 * by syncing the SORCERER attachment only when consumeDirty reports a change.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.HeavenlyAbilities;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server technique input: the move rides as a {@link MoveRef} string,
 * with press or release.
 */
public record CastPayload(String move, boolean pressed) implements CustomPacketPayload {
    public static final Type<CastPayload> TYPE = new Type<>(JJK.id("cast"));
    public static final StreamCodec<ByteBuf, CastPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CastPayload::move,
            ByteBufCodecs.BOOL, CastPayload::pressed,
            CastPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CastPayload p, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer sp) {
            SorcererData d = sp.getData(ModAttachments.SORCERER);
            if (!d.awakened() || !sp.isAlive() || d.stun() > 0) return;
            MoveRef ref = MoveRef.parse(p.move());
            Move m = ref == null ? null : ref.resolve();
            // Because m is null whenever ref is null, the m test short-circuits before ref.tech()
            // can run on null. An unknown or unparsable string is simply dropped.
            if (m == null || !d.hasTechnique(ref.tech()) || !d.unlocked(m)) return;
            // Needs both the heavenly flag and a move whose technique is "heavenly"; a heavenly
            // player casting any other technique takes the normal Casting path.
            if (d.heavenly() && "heavenly".equals(ref.tech())) {
                HeavenlyAbilities.press(sp, d, ref, p.pressed());
                if (d.consumeDirty()) sp.syncData(ModAttachments.SORCERER);
                return;
            }
            // Press and release arrive as separate packets, told apart only by the pressed flag.
            if (p.pressed()) Casting.press(sp, d, ref, null);
            else Casting.release(sp, d, ref, null);
            if (d.consumeDirty()) sp.syncData(ModAttachments.SORCERER);
        }
    }
}
