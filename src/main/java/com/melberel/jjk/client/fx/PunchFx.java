package com.melberel.jjk.client.fx;

import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Punch effects: swing sounds detected from players' swing state each client tick, and
 * impact visuals and sounds for landed blows, with cursed-energy variants.
 */
public final class PunchFx {
    private static final Map<Integer, Boolean> SWINGING = new HashMap<>();

    public static int swings, hits;

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        // The map is cleared past 96 entries so ids of departed players do not accumulate; at
        // worst a swing in progress is counted again.
        if (SWINGING.size() > 96) SWINGING.clear();
        for (Player p : mc.level.players()) {
            boolean sw = p.isSwinging();
            Boolean was = SWINGING.put(p.getId(), sw);
            // Only the first tick of a swing plays a sound; a null previous value counts as not
            // swinging.
            if (!sw || (was != null && was)) continue;
            if (p.isSpectator() || p.isInvisible()) continue;
            if (!Taijutsu.wieldsWeapon(p)) continue;
            if (!attacking(mc, p)) continue;         // swinging at a block, not an entity
            LivingEntity.SwingDescription swing = p.getCurrentSwing();
            InteractionHand hand = swing == null
                    ? InteractionHand.MAIN_HAND : swing.hand();
            boolean primary = hand == InteractionHand.MAIN_HAND;
            // The off hand on a right-handed player is the left arm, so the side is the hand
            // compared against the main arm.
            boolean rightHand = primary == (p.getMainArm() == HumanoidArm.RIGHT);
            swing(p, rightHand, 0.8f);
        }
    }

    /** Whether a swing counts as an attack: true unless the player's pick (4.5 blocks) hits a
     * block and no living entity lies roughly in view before that block. */
    static boolean attacking(Minecraft mc, Player p) {
        // The local player uses the client's hit result; others are raycast.
        HitResult hr = p == mc.player ? mc.hitResult : p.pick(4.5, 1, false);
        if (hr == null || hr.getType() != HitResult.Type.BLOCK) return true;
        double block = hr.getLocation().distanceTo(p.getEyePosition());
        Vec3 look = p.getViewVector(1);
        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(4.5), e -> e != p && e.isAlive())) {
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(p.getEyePosition());
            double d = to.length();
            // A living entity closer than the block (with half a block of slack) and within about
            // 41 degrees of the view (dot above 0.75) still counts as attacking.
            if (d < block + 0.5 && d > 0.001 && to.scale(1 / d).dot(look) > 0.75) return true;
        }
        return false;
    }

    /** Server-relayed swing: hand flames for entities with cursed energy, and the swing
     * sound when {@code lines} is set. */
    public static void swing(int entityId, boolean right, float strength, boolean lines) {
        if (Minecraft.getInstance().level == null) return;
        if (!(Minecraft.getInstance().level.getEntity(entityId) instanceof LivingEntity le)) return;
        SorcererData d = le.getExistingDataOrNull(ModAttachments.SORCERER);
        if (hasCe(le, d)) HandFlames.punch(le.getId(), right, strength);
        if (lines) swing(le, right, strength);
    }

    private static boolean hasCe(LivingEntity e, SorcererData d) {
        // Mobs with sorcerer data always count; players must be awakened with more than 0.5 cursed
        // energy, and heavenly data never counts.
        return d != null && !d.heavenly() && (d.mob() || (d.awakened() && d.ce() > 0.5f));
    }

    /** Plays the swing sound, the cursed-energy variant when the swinger has it and it can be seen. */
    static void swing(LivingEntity e, boolean right, float s) {
        swings++;
        SorcererData d = e.getExistingDataOrNull(ModAttachments.SORCERER);
        boolean ce = hasCe(e, d) && CeVision.canSee();
        Minecraft mc = Minecraft.getInstance();
        // The local player's own first-person swing is quieter.
        boolean own = e == mc.player && mc.options.getCameraType().isFirstPerson()
                && mc.getCameraEntity() == e;
        Vec3 c = e.position().add(0, e.getBbHeight() * 0.62, 0);
        SfxPlayer.play(ce ? Sfx.PUNCH_SWING_CE : Sfx.PUNCH_SWING, c,
                own ? 0.55f : 0.8f, 0.9f + 0.2f * Emit.R.nextFloat(), false);
    }

    /** A blow landed at {@code at}, arriving along {@code dir}. Cursed-energy blows add a
     * flash, a colored star, radiating streaks, a ring burst and sparks in {@code color};
     * every blow gets a white star and burst, the anime impact when enabled, and a hit sound. */
    public static void hit(Vec3 at, Vec3 dir, int color, float s, boolean ce) {
        hits++;
        ce &= CeVision.canSee(); // CE effects only for viewers who can see cursed energy
        // Strength is clamped to 0.3..2 so sizes and counts stay bounded, e.g. s = 5 acts like 2.
        float k = Math.min(2f, Math.max(0.3f, s));
        // Shrink effects close to the camera (within three blocks), down to 35%.
        float near = (float) Mth.clamp(
                Minecraft.getInstance().gameRenderer.mainCamera().position().distanceTo(at) / 3.0,
                0.35, 1.0);

        Vec3 struck = at;
        // The flash and sound use the struck point; the drawn strokes are moved to the point
        // returned by PenStrokes.front.
        at = PenStrokes.front(at, 0.5);

        if (ce) {
            // the flash, at the struck point
            Moments.flash(struck, color, (0.5f + 0.35f * k) * near, 4 + (int) (2f * k));
            PenStrokes.star(at, (0.22f + 0.14f * k) * near, 12 + Emit.R.nextInt(3), color, 0.22f);

            // streaks radiating around the arrival direction
            Vec3 d = dir.lengthSqr() < 1e-4 ? Emit.randomDir() : dir;
            for (int i = 0; i < 4 + (int) (3 * k); i++) {
                Vec3 dd = d.add(Emit.randomDir().scale(0.45)).normalize();
                PenStrokes.line(at.add(dd.scale(0.1)),
                        at.add(dd.scale((0.7 + 0.5 * k) * near * Emit.rf(0.8f, 1.3f))),
                        0.05f * near, color, 0.26f, 0.12f, true);
            }
            PenStrokes.burst(at, (0.45f + 0.15f * k) * near, (1f + 0.6f * k) * near,
                    8 + (int) (4 * k), 0.035f * near, color, 0.26f);
            // sparks along the arrival direction
            for (int i = 0; i < Emit.n(12f + 8f * k); i++) {
                FxParticle p = Emit.spawn(Emit.b(FxKind.SPARK)
                        .color(Emit.mix(color, 0xFFFFFF, 0.4f)).to(color)
                        .size(Emit.rf(0.08f, 0.18f), 0.02f)
                        .life(5 + Emit.R.nextInt(5)).streak().drag(0.82f).glowing().build(), at,
                        d.add(Emit.randomDir().scale(0.8)).normalize().scale(Emit.rf(0.3f, 0.65f)));
                // Emit.spawn can return null, so brightness is only set on particles actually
                // created.
                if (p != null) p.bright(0.95f);
            }
        }

        // Every blow: a white star and burst.
        PenStrokes.star(at, (0.13f + 0.1f * k) * near, 13 + Emit.R.nextInt(4), 0xFFFFFF, 0.16f + 0.04f * k);
        PenStrokes.burst(at, (0.3f + 0.12f * k) * near, (0.9f + 0.55f * k) * near,
                12 + (int) (6 * k), 0.022f * near, -1, 0.24f);

        if (AnimeStyle.on(AnimeStyle.Category.IMPACTS)) {
            AnimeImpact.hit(at, dir, ce ? color : 0xFFFFFF, (0.35f + 0.25f * k) * near,
                    0x4 | (ce || k >= 1f ? 0x1 : 0) // flag 0x1 for CE or strong blows
                            | (ce && k >= 1.2f ? 0x2 : 0)); // flag 0x2 for strong CE blows only
        }
        SfxPlayer.play(ce ? Sfx.PUNCH_HIT_CE : Sfx.PUNCH_HIT, struck, 0.6f + 0.3f * k, 0.92f + 0.16f * Emit.R.nextFloat(), false);
    }

    static void clear() { SWINGING.clear(); }

    private PunchFx() {}
}
