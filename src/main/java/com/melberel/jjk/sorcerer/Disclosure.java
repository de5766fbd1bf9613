package com.melberel.jjk.sorcerer;

import com.melberel.jjk.Config;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.item.FingerAftermath;
import com.melberel.jjk.technique.CursedTechnique;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Disclosing one's technique: sneak-use another player with an empty main hand and hold the
 * sign while looking at them. The target learns the technique, the discloser gets a power
 * boost and a cooldown.
 */
@EventBusSubscriber(modid = "jjk")
public final class Disclosure {

    /** UUIDs of players who have disclosed to this one. */
    public static final String KNOWS = "jjk_knows";

    public static final String BOOST = "jjk_disclose_t";
    public static final String COOLDOWN = "jjk_disclose_cd";

    /** Ticks the sign must be held before the disclosure lands. */
    static final int HOLD = 30;
    static final int BOOST_TICKS = 2400;
    static final int COOLDOWN_TICKS = 6000;

    /**
     * A sign in progress: the target and the tick it began.
     */
    private record Pending(UUID target, int started) {
    }

    /**
     * Keyed by discloser, so each player holds at most one sign at a time; it is not saved and is
     * lost on restart.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** Power multiplier while the disclosure boost lasts. */
    public static float powerMult(SorcererData data) {
        // Mobs never get the boost.
        if (data.mob()) return 1.0f;
        if (data.extra().getIntOr(BOOST, 0) <= 0) return 1.0f;
        try {
            // Boost 0.10 gives a multiplier of 1.10; before config loads the same 1.10 is used.
            return 1.0f + (float) (double) Config.DISCLOSURE_BOOST.get();
        } catch (IllegalStateException notLoaded) {
            return 1.10f;
        }
    }

    public static boolean knows(SorcererData viewer, UUID owner) {
        ListTag known = viewer.extra().getListOrEmpty(KNOWS);
        for (int i = 0; i < known.size(); i++) {
            if (known.getStringOr(i, "").equals(owner.toString())) return true;
        }
        return false;
    }

    /**
     * Starts the sign: sneaking, empty main hand, an awakened sorcerer with a technique and no
     * cooldown, using another player. Plays the hand sign animation and cancels the interaction.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof ServerPlayer target)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Sneaking with an empty main hand; the off-hand event is ignored so one click starts one
        // sign.
        if (!player.isSecondaryUseActive() || !player.getMainHandItem().isEmpty()) return;
        SorcererData data = SorcererManager.data(player);
        if (!data.awakened() || data.technique() == null) return;
        if (data.extra().getIntOr(COOLDOWN, 0) > 0) return;
        if (PENDING.containsKey(player.getUUID())) return;
        PENDING.put(player.getUUID(), new Pending(target.getUUID(), player.tickCount));
        Anim.playFor(player, "hand_sign", 36);
        Fx.sound(player.level(), player.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6F, 0.8F);
        // Canceling stops the normal interaction with the target.
        event.setCanceled(true);
    }

    /** Counts down the timers and keeps a held sign going until it completes or breaks. */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SorcererData data = SorcererManager.data(player);

        // Durations run once a second.
        if (player.tickCount % 20 == 0) countDown(data);

        Pending pending = PENDING.get(player.getUUID());
        if (pending == null) return;
        Player target = player.level().getPlayerByUUID(pending.target());
        // The sign holds while sneaking, with an empty hand, within 8 blocks, in sight, and with
        // the view within about 25 degrees of the target's eyes (dot above 0.9).
        boolean held = player.isShiftKeyDown() && target != null
                && target.distanceTo(player) < 8
                && player.hasLineOfSight(target)
                && player.getViewVector(1).dot(target.getEyePosition()
                        .subtract(player.getEyePosition()).normalize()) > 0.9
                && player.getMainHandItem().isEmpty();
        if (!held) {
            PENDING.remove(player.getUUID());
            Anim.stop(player);
            return;
        }

        // Ticks since the sign began; glyphs grow from radius 0.8 to 1.8 over the 30 ticks.
        int held2 = player.tickCount - pending.started();
        CursedTechnique tech = data.technique();
        int clr = data.color();
        if (held2 % 5 == 0) {
            // Glyphs widen as the sign is held.
            Fx.glyphs(player.level(), player.position().add(0, 0.05, 0), clr, 0.8 + held2 / 30.0, 6, 8);
        }
        // Completes at HOLD ticks; with no technique the sign stays pending until it breaks.
        if (held2 < HOLD || tech == null) return;
        PENDING.remove(player.getUUID());
        disclose(player, (ServerPlayer) target, data, tech, clr);
    }

    /** Completes the disclosure: the target learns the technique, the discloser gets the boost. */
    public static void disclose(ServerPlayer player, ServerPlayer target, SorcererData data,
                                CursedTechnique tech, int clr) {

        SorcererData targetData = SorcererManager.data(target);
        if (!knows(targetData, player.getUUID())) {
            // Copies the list before adding, then stores the copy back.
            ListTag known = targetData.extra().getListOrEmpty(KNOWS).copy();
            known.add(StringTag.valueOf(player.getUUID().toString()));
            targetData.extra().put(KNOWS, known);
            targetData.markExtraChanged();
            SorcererManager.sync(target);
        }

        // Boost and cooldown are in ticks: 2400 is two minutes and 6000 is five minutes.
        data.extra().putInt(BOOST, BOOST_TICKS);
        data.extra().putInt(COOLDOWN, COOLDOWN_TICKS);
        data.markExtraChanged();
        SorcererManager.sync(player);

        // The target sees the technique and who disclosed it.
        FingerAftermath.reveal(target, Component.translatable("jjk.disclose.kicker"),
                tech.nameComponent(), Component.literal(player.getGameProfile().name()), clr);
        // The discloser sees the technique and the boost.
        FingerAftermath.reveal(player, Component.translatable("jjk.disclose.self"),
                tech.nameComponent(),
                Component.translatable("jjk.disclose.boost"), clr);

        Fx.shockwave(player.level(), player.position().add(0, 0.1, 0), Fx.UP, clr, 3, 12);
        Fx.aura(player, clr, 40, 0.6F);
        Fx.sound(player.level(), player.position(), SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.1F);
    }

    private static void countDown(SorcererData data) {
        CompoundTag extra = data.extra();
        for (String key : new String[]{BOOST, COOLDOWN}) {
            int t = extra.getIntOr(key, 0);
            if (t <= 0) continue;
            // Counts down by 20 per call because it runs once a second; the floor at zero keeps
            // values from going negative.
            t = Math.max(0, t - 20);
            if (t == 0) {
                extra.remove(key);
                data.markExtraChanged();
            } else {
                // Lower values are stored without marking a change, so the client sees the timer
                // only when it ends.
                extra.putInt(key, t);
            }
        }
    }

    private Disclosure() {
    }
}
