package com.melberel.jjk.fx;

import com.melberel.jjk.compat.FarSight;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/**
 * Show of Force - a toggle that wraps the user in flames of their cursed-energy colour. Stronger
 * energy (see {@link #power}) burns louder and, past a threshold, also shows from far away. It
 * switches itself off after {@link #MAX_TICKS}.
 */
public final class Flaunt {
    public static final String MOVE_ID = "flaunt";
    public static final String NAME = "Show of Force";

    private Flaunt() {
    }

    /** Base strength of a technique; unlisted ones get 0.55. */
    public static float rank(String techniqueId) {
        // Techniques not in the table get 0.55.
        return RANK.getOrDefault(techniqueId, 0.55f);
    }

    private static final Map<String, Float> RANK = Map.ofEntries(
            Map.entry("straw_doll", 0.25f),
            Map.entry("cursed_speech", 0.30f),
            Map.entry("boogie_woogie", 0.35f),
            Map.entry("ratio", 0.40f),
            Map.entry("divergent_fist", 0.42f),
            Map.entry("projection_sorcery", 0.48f),
            Map.entry("blood_manipulation", 0.52f),
            Map.entry("ten_shadows", 0.58f),
            Map.entry("disaster_tides", 0.64f),
            Map.entry("disaster_plants", 0.66f),
            Map.entry("idle_transfiguration", 0.70f),
            Map.entry("disaster_flames", 0.74f),
            Map.entry("six_eyes", 0.80f),
            Map.entry("curse_manipulation", 0.85f),
            Map.entry("limitless", 0.90f),
            Map.entry("shrine", 0.95f),
            Map.entry("copy", 1.00f));

    /** How strong the user's energy reads, 0 to 1; a heavenly restriction has none. */
    public static float power(SorcererData d) {
        if (d.heavenly()) return 0.0f;
        CursedTechnique t = d.technique();
        /* The best technique rank is the base; a low stat level scales it down. */
        float best = 0.20f;
        for (var tt : d.techniques()) best = Math.max(best, rank(tt.id()));
        if (t != null) best = Math.max(best, rank(t.id()));
        // The stat level is clamped to 0-40 and normalised, so level 40 or higher gives lv = 1.
        float lv = Math.min(1.0f, Math.max(0, d.statLevel()) / 40f);
        // grade runs from 0.25 at level 0 to 1 at level 40; at level 10, 0.25 + 0.75 × 0.125 ≈
        // 0.34.
        float grade = 0.25f + 0.75f * (float) Math.pow(lv, 1.5);
        // Dividing by 0.90 lets a rank of 0.90 or more reach full power at full grade.
        float p = Math.min(1.0f, best * grade / 0.90f);
        /* Each finger held closes part of the remaining gap to full power. */
        float fingers = Math.min(20, Math.max(0, d.fingers())) / 20.0f;
        // With 20 fingers, power closes 75% of the gap; e.g. p = 0.4 becomes 0.4 + 0.6 × 0.75 =
        // 0.85.
        return Math.min(1.0f, p + (1.0f - p) * 0.75f * fingers);
    }

    /** Unlocked at grade 4; costs nothing to start or hold. */
    public static Move buildMove() {
        return Move.toggle("flaunt", NAME)
                .desc("Let your cursed energy blaze: a full-body aura in its colour, and every punch burns at full strength - stays up until you switch it off (30 s at most)")
                .unlock(Grade.GRADE_4)
                .cost(0.0f)
                .upkeep(0.0f)
                .cooldown(10)
                .releaseDelay(-1)
                .color(CePalette.SORCERER)
                .onToggle(Flaunt::onToggle)
                .whileActive(Flaunt::whileActive)
                .build();
    }

    static void init() {
    }

    public static int color(SorcererData d) {
        return CePalette.of(d);
    }

    private static int color(MoveContext ctx) {
        return CePalette.of(ctx.data(), ctx.caster());
    }

    /* =================== toggle =================== */

    private static final class State { long started; }
    /** When each active flaunt started, keyed weakly by caster. */
    private static final Map<LivingEntity, State> ACTIVE = new WeakHashMap<>();
    /** Longest a flaunt stays up: 30 seconds. */
    public static final int MAX_TICKS = 20 * 30;

    private static void onToggle(MoveContext ctx, boolean on) {
        LivingEntity user = ctx.caster();
        if (!(user.level() instanceof ServerLevel level)) return;
        SorcererData d = ctx.data();
        if (on) {
            State s = new State();
            s.started = level.getGameTime();
            // Restarting replaces the entry, so the 30 s limit counts from the latest toggle-on.
            ACTIVE.put(user, s);
            float p = power(d);
            if (user instanceof ServerPlayer sp) Anim.play(sp, "~flaunt");
            // A heavenly restriction (power 0) toggles on with no flames or ignition sound.
            if (p > 0f) {
                Fx.handFlames(user, color(ctx), 12, 1.0f);
                /* Ignition: louder and deeper for stronger energy. */
                Sfx.play(level, user.position(), Sfx.SOF_IGNITE, 0.45f + 0.55f * p, 0.85f + 0.3f * (1f - p));
            }
        } else {
            ACTIVE.remove(user);
        }
    }

    private static void whileActive(MoveContext ctx) {
        LivingEntity user = ctx.caster();
        if (!(user.level() instanceof ServerLevel level)) return;
        SorcererData d = ctx.data();
        State s = ACTIVE.get(user);
        long now = level.getGameTime();
        // With no recorded start, the timer starts now, so an active toggle still ends after
        // MAX_TICKS.
        if (s == null) {
            s = new State();
            s.started = now;
            ACTIVE.put(user, s);
        }
        // Once MAX_TICKS have passed, the move switches itself off through Casting and draws
        // nothing on this tick.
        if (now - s.started >= MAX_TICKS) {
            Casting.setToggle(user, d, ctx.technique(), ctx.move(), false, null);
            return;
        }
        float p = power(d);
        if (p <= 0f) return;
        long age = now - s.started;
        // Flames are drawn every 4 ticks, counted from the start tick.
        if (age % 4 == 0) Fx.handFlames(user, color(ctx), 10, 1.0f);
        /* A quiet fire crackle every 2 s. */
        if (age % 40 == 0) {
            Fx.sound(level, user.position(), SoundEvents.FIRE_AMBIENT, 0.20f + 0.40f * p, 0.7f + 0.3f * (1f - p));
        }
        /* Strong energy also shows from far away, every 2 s. */
        if (age % 40 == 0 && p > 0.45f) {
            FarSight.flare(level, user.position().add(0, 1.0, 0), color(ctx), 2.0f + 6.0f * p, 50);
        }
    }
}
