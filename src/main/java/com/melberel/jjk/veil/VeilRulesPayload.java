package com.melberel.jjk.veil;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

/** Client → server: what to write to the talisman in this hand. */
public record VeilRulesPayload(boolean mainHand, int mask, int direction) implements CustomPacketPayload {

    public static final Type<VeilRulesPayload> TYPE = new Type<>(JJK.id("veil_rules"));

    /**
     * Mask and direction travel as raw ints; handle clamps them through VeilRules.sane.
     */
    public static final StreamCodec<ByteBuf, VeilRulesPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, VeilRulesPayload::mainHand,
        ByteBufCodecs.VAR_INT, VeilRulesPayload::mask,
        ByteBufCodecs.VAR_INT, VeilRulesPayload::direction,
        VeilRulesPayload::new);

    static void handle(VeilRulesPayload p, ServerPlayer sp) {
        // The hand comes from the client, so the item held there is checked before anything is
        // written.
        var stack = sp.getItemInHand(p.mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        if (!(stack.getItem() instanceof VeilTalismanItem)) return;

        // The client's values are clamped here before anything is written.
        var rules = VeilRules.sane(p.mask, p.direction);
        rules.write(stack);

        // The player's standing Veil, if any, takes the new rules at once.
        var veil = VeilManager.ownedBy(sp.getUUID());
        // Only the sender's own Veil is touched, and it gets the same clamped rules as the
        // talisman.
        if (veil != null) veil.rules = rules;
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
