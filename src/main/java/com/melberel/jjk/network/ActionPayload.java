/*
 * Carries a client key press or release to the server as an action code, an argument and a pressed
 * flag. handle routes by code: the Kogane, menu-opened, radio-frequency and side codes are dealt
 * with here and return early. Every other code goes to SorcererManager.onAction with all three
 * values. Nothing happens when the context player is not a ServerPlayer.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.KoganeFollower;
import com.melberel.jjk.item.RadioItem;
import com.melberel.jjk.sorcerer.Side;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server action press (key down/up). */
public record ActionPayload(int action, int arg, boolean pressed) implements CustomPacketPayload {
    /**
     * Codes travel as raw integers, so client and server must agree on each value; reusing a
     * number would send one action to another action's handler.
     */
    public static final int SLOT = 0;
    public static final int DOMAIN = 1;
    @Deprecated
    public static final int RCT = 2; // retired
    public static final int FLIGHT = 3;
    public static final int PRESET = 5;
    public static final int TRAIN = 6;
    public static final int PRESET_ADD = 7;
    public static final int PRESET_REMOVE = 8;
    /** Toggles the Kogane follower with the pressed flag. */
    public static final int KOGANE = 9;
    public static final int CLASH = 10;
    /** Main menu opened: clears the tutorial flag. */
    public static final int MENU_OPENED = 11;
    /** Radio frequency set from arg. */
    public static final int RADIO_FREQ = 12;
    /** Sorcerer-or-curse choice from the side screen; arg is the Side's ordinal. */
    public static final int SIDE = 40;

    public static final Type<ActionPayload> TYPE = new Type<>(JJK.id("action"));
    /**
     * The wire order is action, arg, pressed, with each integer as a VarInt, and decoding rebuilds
     * the record in that same order.
     */
    public static final StreamCodec<ByteBuf, ActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ActionPayload::action,
            ByteBufCodecs.VAR_INT, ActionPayload::arg,
            ByteBufCodecs.BOOL, ActionPayload::pressed,
            ActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ActionPayload p, IPayloadContext ctx) {
        // The checks run top to bottom, so a code handled here never reaches onAction.
        if (p.action() == KOGANE && ctx.player() instanceof ServerPlayer sp) {
            KoganeFollower.set(sp, p.pressed());
            return;
        }
        // Tutorial dismiss
        if (p.action() == MENU_OPENED && ctx.player() instanceof ServerPlayer sp) {
            SorcererData tdat = SorcererManager.data(sp);
            // The key is removed, the extra data is marked changed, and then sync sends the
            // cleared flag to the client.
            tdat.extra().remove("b16_j_tutorial");
            tdat.markExtraChanged();
            SorcererManager.sync(sp);
            return;
        }
        if (p.action() == RADIO_FREQ && ctx.player() instanceof ServerPlayer sp) {
            RadioItem.setFrequency(sp, p.arg());
            return;
        }
        if (p.action() == SIDE && ctx.player() instanceof ServerPlayer sp) {
            SorcererData sd = SorcererManager.data(sp);
            // The choice is made once; an arg past the end of Side is ignored.
            if (!sd.sideChosen() && p.arg() >= 0 && p.arg() < Side.values().length) {
                // Reached only when no side is chosen yet and 0 <= arg < Side.values().length. For
                // example, arg -1 is dropped and no sync is sent.
                sd.setSide(Side.values()[p.arg()]);
                SorcererManager.sync(sp);
            }
            return;
        }
        if (ctx.player() instanceof ServerPlayer sp) {
            // The catch-all takes SLOT, DOMAIN, FLIGHT, PRESET, TRAIN, PRESET_ADD, PRESET_REMOVE,
            // CLASH and any number not listed.
            SorcererManager.onAction(sp, p.action(), p.arg(), p.pressed());
        }
    }
}
