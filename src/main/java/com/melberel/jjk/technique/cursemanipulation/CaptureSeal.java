/*
 * Runs a timed capture ritual on a server level. begin computes fixed Odds once, records a State,
 * poses the target and schedules tick for END + 1 runs. Each tick drifts, lifts and shrinks a
 * frozen mob and draws the bindings. On each tick listed in PULSES it rolls against the cube root
 * of the chance: a miss calls breakFree, and surviving to END calls absorb. Every exit removes the
 * target's UUID from the static SEALING set that isSealing reads, and most exits go through
 * restore to put back scale and AI.
 */
package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The capture seal: the target is bound and lifted for three struggle pulses. Every pulse must hold for the
 * curse to be absorbed; a failed pulse lets it break free, enraged, and puts Capture on cooldown.
 */
final class CaptureSeal {

    private CaptureSeal() {}

    /**
     * Tick indices within tick's counter at which a pulse is rolled; each must be below END to be
     * reached before absorb. perPulse assumes exactly three entries, so the product of the held
     * pulses equals chance.
     */
    static final int[] PULSES = {20, 38, 56}; // three beats for three chances
    /**
     * Tick on which absorb runs; it also sets the lifetime of the ground glyph and the length of
     * the scheduled repeat.
     */
    static final int END = 68;

    /** Failure aftermath: this Capture's own cooldown, and the brief enrage on the freed curse. */
    static final int FAIL_COOLDOWN = 300;
    /**
     * Key under which the failure cooldown is stored in the caster's sorcerer data.
     */
    static final String COOLDOWN_KEY = "curse_manipulation/capture";
    /**
     * Shared by the speed and strength effects, the aura, the glow and the stored enrage
     * timestamp, so all of them end together after 160 ticks (8 s).
     */
    static final int ENRAGE_TICKS = 160;

    /**
     * POOR and GOOD are the ends of the oddsColor gradient; ENRAGED tints only the break-free
     * effects.
     */
    private static final int ENRAGED = 0xD02828, POOR = 0x7A1E34, GOOD = 0xFFD27A;

    /**
     * Added in begin; absorb, restore and therefore every end path remove it, so a target stays
     * listed only while its seal runs.
     */
    private static final Set<UUID> SEALING = new HashSet<>(); // mobs held in the posed ritual
    static boolean isSealing(LivingEntity e) { return SEALING.contains(e.getUUID()); }
    /**
     * BIND plays in begin, STRUGGLE on each pulse, HOLD after each held pulse, BREAK in breakFree
     * and ABSORB on a successful capture.
     */
    static final Sfx.Cue BIND = Sfx.cue("curse_capture_bind",
            Sfx.layer(SoundEvents.CHAIN_PLACE, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 0.8f, 0.6f),
            Sfx.layer(SoundEvents.EVOKER_PREPARE_SUMMON, 0.5f, 0.6f, 2),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.8f, 0.5f, 4));
    static final Sfx.Cue STRUGGLE = Sfx.cue("curse_capture_struggle",
            Sfx.layer(SoundEvents.CHAIN_HIT, 1.1f, 0.55f),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.75f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.5f, 0.8f, 1),
            Sfx.layer(SoundEvents.CHAIN_STEP, 0.8f, 0.6f, 3));
    static final Sfx.Cue HOLD = Sfx.cue("curse_capture_hold",
            Sfx.layer(SoundEvents.VAULT_CLOSE_SHUTTER, 0.9f, 0.6f),
            Sfx.layer(SoundEvents.CHAIN_PLACE, 0.8f, 0.8f, 1),
            Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 0.6f, 0.6f, 2));
    static final Sfx.Cue BREAK = Sfx.cue("curse_capture_break",
            Sfx.layer(SoundEvents.CHAIN_BREAK, 1.3f, 0.6f),
            Sfx.layer(SoundEvents.GLASS_BREAK, 0.8f, 0.5f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.0f, 0.6f),
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 1.0f, 0.9f, 3));
    static final Sfx.Cue ABSORB = Sfx.cue("curse_capture_absorb",
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE, 0.9f, 0.6f),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.VAULT_CLOSE_SHUTTER, 1.0f, 0.5f, 3),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.5f, 5));

    /** One running capture: who, on whom, with which odds. */
    private static final class State {
        /**
         * held counts pulses passed so far; it raises the lift height, tightens the ring radius
         * and drives the shrink.
         */
        final LivingEntity caster, target;
        final Odds odds;
        /**
         * frozen is true only for non-boss Mobs, and only frozen targets are moved, rescaled or
         * have their AI changed. hadNoAi is true only when AI was already off for a reason other
         * than a stun, so restore puts back exactly that flag.
         */
        final boolean frozen, hadNoAi, boss;
        /**
         * Read only when frozen; for bosses the attribute is skipped and 1.0 is kept.
         */
        final double baseScale;
        /**
         * Fixed anchor for the lift: each tick interpolates from here, not from the current
         * position.
         */
        final Vec3 start;
        int held;

        State(LivingEntity caster, LivingEntity target, Odds odds) {
            this.caster = caster; this.target = target; this.odds = odds;
            boss = CaptureBook.isBoss(target);
            frozen = !boss && target instanceof Mob;
            hadNoAi = target instanceof Mob m && m.isNoAi() && !Stun.isStunned(m);
            var inst = boss ? null : target.getAttribute(Attributes.SCALE);
            baseScale = inst != null ? inst.getBaseValue() : 1.0;
            start = target.position();
        }
    }

    /**
     * Does nothing off the server. begin does not check tooHealthy: at zero chance perPulse is 0,
     * so the first pulse's roll can never be below it and the target breaks free at tick 20.
     */
    static void begin(LivingEntity caster, LivingEntity target) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // Computed once; later changes in the target's health do not alter the rolls.
        Odds odds = odds(caster, target);
        State st = new State(caster, target, odds);
        JJK.devLog("[Capture] {} binds {}: hp {}/{} ({}% missing), grade {} vs {} (diff {}), bonus {}, cap {} -> chance {}% ({}% per pulse)",
                caster.getName().getString(), target.getName().getString(),
                String.format("%.1f", target.getHealth()), String.format("%.1f", target.getMaxHealth()),
                Math.round(odds.missing * 100), odds.casterGrade, odds.curseGrade, odds.diff,
                String.format("%.2f", odds.bonus), odds.cap,
                Math.round(odds.chance * 1000) / 10f, Math.round(odds.perPulse() * 1000) / 10f);
        SEALING.add(target.getUUID());
        // pose: freeze pathing, kill momentum
        if (st.frozen && target instanceof Mob m) { m.setNoAi(true); m.getNavigation().stop(); }
        // Clears momentum so the first lift step starts from rest.
        target.setDeltaMovement(Vec3.ZERO);
        Vec3 mid = center(target);
        Fx.lightning(level, Aim.hand(caster, true), mid, 0x9A72C8, 0.3f, true);
        Fx.lightning(level, Aim.hand(caster, false), mid, 0x9A72C8, 0.25f, true);
        // the odds glyph spinning under the target for the whole seal
        float w = target.getBbWidth();
        // The glyph lives END ticks, so it lasts exactly as long as the seal; its colour shows the
        // odds from the start.
        Fx.one(level, Fx.particle(FxKind.GLYPH).color(CaptureSeal.oddsColor(odds.chance)).to(0x6A4A8A)
                .size(0.2f, w + 1.4f).life(END).flat(Fx.UP).hold().spin(0.15f).build(), target.position().add(0, 0.08, 0), Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0x9A72C8).to(0x0A050E).size(w + 2f, 0.2f).life(10).easeIn().build(), mid, Vec3.ZERO);
        Fx.spawn(level, ParticleTypes.SQUID_INK, mid, 10, w * 0.5, 0.03);
        Sfx.play(level, mid, BIND, 1.2f);
        if (caster instanceof ServerPlayer sp) Fx.kick(sp, 8);
        // tick returns false on every end path and true while the seal continues.
        Scheduler.repeat(END + 1, i -> tick(level, st, i));
    }

    /**
     * Mid-height point of the body, where most effects and the orb start.
     */
    private static Vec3 center(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /**
     * Order per tick: validity checks, lift, bindings, pulse rolls, then absorb at END. The lift
     * reads held before this tick's pulse can raise it.
     */
    private static boolean tick(ServerLevel level, State st, int i) {
        var caster = st.caster;
        var target = st.target;
        // A dead or removed target only gets restore: no cooldown, enrage or effects.
        if (!target.isAlive() || target.isRemoved()) {
            JJK.devLog("[Capture] {} died or vanished mid-seal", target.getName().getString());
            finish(st); return false;
        }
        // Losing the caster (dead, removed, other level, or more than 32 blocks away) counts as a
        // failure with pulse 0, so cooldown and enrage still apply.
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != target.level() || caster.distanceTo(target) > 32) {
            JJK.devLog("[Capture] the caster let go of {} mid-seal: it breaks free (alive {} removed {} same level {} dist {}, caster at {}, target at {}, start {})",
                    target.getName().getString(), caster.isAlive(), caster.isRemoved(), caster.level() == target.level(),
                    caster.distanceTo(target), caster.blockPosition(), target.blockPosition(), st.start);
            breakFree(level, st, 0);
            return false;
        }
        // Seal progress from 0 at the start to 1 at END.
        float t = i / (float) END;
        int stage = st.held;
        // THE LIFT: smoothstep drift toward a spot in front of the caster, step-clamped and collision-checked
        if (st.frozen) {
            Vec3 look = caster.getLookAngle();
            Vec3 f = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves almost no horizontal component, so +Z is used
            // instead of normalising a near-zero vector.
            f = f.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : f.normalize();
            // Destination in front of the caster, pushed out by body width; a 0.6-wide mob aims
            // 2.2 + 0.36 = 2.56 blocks ahead.
            Vec3 near = caster.position().add(f.scale(2.2 + target.getBbWidth() * 0.6));
            // Smoothstep easing: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5, so the drift starts
            // and ends slowly.
            double e = t * t * (3f - 2f * t);
            // Only 55% of the way toward the caster at t = 1, raised 0.35 per held pulse, plus a
            // 0.15 bob.
            Vec3 want = st.start.lerp(near, 0.55 * e).add(0, 0.35 * stage + 0.15 * Math.sin(i * 0.3), 0);
            Vec3 step = want.subtract(target.position());
            // Caps movement at 0.6 blocks per tick so a far target glides rather than teleports.
            if (step.lengthSqr() > 0.6 * 0.6) step = step.normalize().scale(0.6);
            // A blocked step is skipped for this tick rather than shortened; the target waits
            // until the path clears.
            if (level.noCollision(target, target.getBoundingBox().move(step)))
                target.snapTo(target.getX() + step.x, target.getY() + step.y, target.getZ() + step.z, target.getYRot(), target.getXRot());
            target.setDeltaMovement(Vec3.ZERO);
            // Re-applied every tick in case anything switched the mob's AI back on during the
            // seal.
            if (target instanceof Mob m && !m.isNoAi()) m.setNoAi(true); // keep it frozen
            var inst = target.getAttribute(Attributes.SCALE);
            // Scale factor 1 − 0.17·held − 0.08·t: at held 2, t 0.9 it is 0.588 and at held 3, t 1
            // it is 0.41. The 0.35 floor stops it going lower.
            if (inst != null) inst.setBaseValue(st.baseScale * Math.max(0.35, 1.0 - 0.17 * stage - 0.08 * t)); // shrinks as the seal tightens
        }
        drawBindings(level, st, i, t);
        // THE BEATS: resolve each pulse against the cube-rooted chance
        for (int p = 0; p < PULSES.length; p++) {
            if (i != PULSES[p]) continue;
            struggle(level, st, p);
            float roll = target.getRandom().nextFloat();
            // Uses the target's own random source. At chance 0.5 perPulse is about 0.794, and
            // three holds give 0.794³ ≈ 0.5.
            boolean holds = roll < st.odds.perPulse();
            JJK.devLog("[Capture] pulse {}/3 on {}: roll {} vs {} -> {}",
                    p + 1, target.getName().getString(), String.format("%.3f", roll),
                    String.format("%.3f", st.odds.perPulse()), holds ? "HOLDS" : "BREAKS FREE");
            // Passes the 1-based pulse number, used only in the log.
            if (!holds) { breakFree(level, st, p + 1); return false; }
            // Raising held here makes the next tick lift higher, shrink further and pull the rings
            // tighter.
            st.held++;
            Vec3 mid = center(target);
            // each held pulse chimes a little higher
            Sfx.play(level, mid, HOLD, 1.0f, 0.9f + 0.1f * st.held);
            Fx.one(level, Fx.particle(FxKind.GLYPH).color(GOOD).to(CaptureSeal.oddsColor(st.odds.chance))
                    .size(target.getBbWidth() + 1.2f, 0.3f).life(10).flat(Fx.UP).easeIn().flash().build(), mid, Vec3.ZERO);
            // the seal fortifies: motes drawn in toward the core
            Fx.gather(level, mid, 0x9A72C8, 1.2 + target.getBbWidth() * 0.5, 8, 6);
        }
        // Checked after the pulse loop, so a pulse at END would still be rolled before absorbing.
        if (i == END) { absorb(level, st); return false; }
        return true;
    }

    /** The spectral bindings: three stacked squiggly rings around the body that tighten with each held pulse. */
    private static void drawBindings(ServerLevel level, State st, int i, float t) {
        var target = st.target;
        double h = target.getBbHeight(), w = Math.max(0.5, target.getBbWidth());
        double r = w * (0.85 - 0.12 * st.held) + 0.25; // tightening seal
        var core = Fx.particle(FxKind.MOTE).color(0x2A1A36).to(0x0A050E).size(0.11f, 0.08f).life(2).dark().build();
        var rim = Fx.particle(FxKind.MOTE).color(0x9A72C8).to(0x6A4A8A).size(0.05f, 0.02f).life(2).glowing().build();
        int links = 8;
        for (int band = 0; band < 3; band++) {
            // Bands sit at 22%, 50% and 78% of body height; even bands spin one way and the middle
            // band the other.
            double y = h * (0.22 + 0.28 * band);
            double spin = i * 0.22 * (band % 2 == 0 ? 1 : -1) + band;
            for (int k = 0; k < links; k++) {
                double a = spin + k * Math.PI * 2 / links; // squiggle: bob up and down along the ring
                Vec3 p = target.position().add(Math.cos(a) * r, y + Math.sin(a * 2) * 0.06, Math.sin(a) * r);
                Fx.one(level, core, p, Vec3.ZERO);
                // Rim highlights only on every second of the eight links.
                if (k % 2 == 0) Fx.one(level, rim, p.add(0, 0.05, 0), Vec3.ZERO);
            }
        }
        // odds glyphs revolving around the body, more of them the better the odds
        float chance = st.odds.chance;
        int color = CaptureSeal.oddsColor(chance);
        // Two glyphs at zero chance, four at 0.5, six at 0.99 or above; they are drawn only on
        // even ticks.
        int glyphs = 2 + Math.round(4 * chance);
        if (i % 2 == 0) for (int k = 0; k < glyphs; k++) {
            double a = -i * 0.12 + k * Math.PI * 2 / glyphs;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = target.position().add(out.scale(r + 0.45)).add(0, h * 0.5 + Math.sin(i * 0.2 + k) * h * 0.25, 0);
            Fx.one(level, Fx.particle(FxKind.GLYPH).color(color).to(0x6A4A8A).size(0.3f + 0.3f * chance).life(3).flat(out).hold().build(), p, Vec3.ZERO);
        }
        // the caster's binding lightning keeps its charge onto the bound core now and then
        if (i % 5 == 0) Fx.lightning(level, Aim.hand(st.caster, true), center(target), 0x9A72C8, 0.2f, true);
        if (i % 12 == 0) Fx.spawn(level, ParticleTypes.SQUID_INK, center(target), 3, w * 0.4, 0.02);
    }

    /** A struggle beat: the body jolts and a ring pulses out. */
    private static void struggle(ServerLevel level, State st, int pulse) {
        var target = st.target;
        Vec3 mid = center(target);
        // Only frozen targets are jolted: 0.3 blocks in a random horizontal direction, 0.12 up,
        // plus a 25° turn either way. It is skipped if the box would collide.
        if (st.frozen) {
            double a = target.getRandom().nextDouble() * Math.PI * 2;
            Vec3 jolt = new Vec3(Math.cos(a) * 0.3, 0.12, Math.sin(a) * 0.3);
            if (level.noCollision(target, target.getBoundingBox().move(jolt)))
                target.snapTo(target.getX() + jolt.x, target.getY() + jolt.y, target.getZ() + jolt.z,
                        target.getYRot() + (target.getRandom().nextBoolean() ? 25 : -25), target.getXRot()); // yanked doll
        }
        Fx.one(level, Fx.particle(FxKind.RING).color(0x9A72C8).to(0x3A2A4A)
                .size(target.getBbWidth() * 0.6f, target.getBbWidth() + 1.6f).life(8).easeOut().flash().build(), mid, Vec3.ZERO);
        Fx.spawn(level, ParticleTypes.SQUID_INK, mid, 10 + pulse * 4, target.getBbWidth() * 0.5, 0.08);
        Fx.sparks(level, mid, Fx.UP, CaptureSeal.oddsColor(st.odds.chance), 6, 0.25f, 1.0f);
        Sfx.play(level, mid, STRUGGLE, 1.1f, 0.9f + 0.08f * pulse);
        Fx.shakeNear(level, mid, 10, 4);
        if (st.caster instanceof ServerPlayer sp) Fx.kick(sp, 10 + pulse * 4);
    }

    /** Holds on all three: the curse is absorbed into an orb or the book. */
    private static void absorb(ServerLevel level, State st) {
        var caster = st.caster;
        var target = st.target;
        SEALING.remove(target.getUUID());
        Vec3 at = center(target);
        boolean asOrb = caster instanceof ServerPlayer;
        // Built while the target still exists, because the hooks below may discard it.
        ItemStack orb = asOrb ? CurseOrbItem.captured(target) : null; // made before the target is discarded
        // Short-circuit: store is only attempted for non-player casters.
        if (asOrb || CaptureBook.store(caster, target)) {
            JJKTrigger.fire(caster, "curse_absorb");
            // Cursed spirits use their kind's colour; anything else gets the default purple.
            int color = target instanceof CursedSpirit cs ? cs.kind().color : 0x6A4A8A;
            // Floors the size at 0.8 so small targets still get full-sized effects.
            float s = Math.max(0.8f, target.getBbWidth());
            JJK.devLog("[Capture] {} CAPTURED {} (chance was {}%) -> book {}", caster.getName().getString(),
                    target.getName().getString(), Math.round(st.odds.chance * 1000) / 10f,
                    CaptureBook.list(caster.getData(ModAttachments.SORCERER)).size());
            Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(GOOD).to(0x0A050E).size(s + 2f, 0.1f).life(9).easeIn().build(), at, Vec3.ZERO);
            Fx.one(level, Fx.particle(FxKind.GLYPH).color(GOOD).to(0xC8B070).size(0.2f, s + 1.8f).life(12).flat(Fx.UP).easeOut().flash().build(), at, Vec3.ZERO);
            Fx.gather(level, at, color, 1.5 + s * 0.5, 24, 8);
            Fx.flare(level, at, 0xC8B070, 1.2f, 6);
            // the seal lands: ground ring under the target
            Feel.groundKick(level, target.position().add(0, 0.2, 0), 0x9A72C8, Math.min(2.0f, s));
            Sfx.play(level, at, ABSORB, 1.3f);
            boolean handled = CaptureHooks.onCaptured(target, caster instanceof ServerPlayer sp ? sp : null);
            // When no hook takes the target, its scale and AI are put back and it is removed from
            // the world.
            if (!handled) { restore(st); target.discard(); }
            // Players hand off to the orb reel and skip the flight animation below.
            if (asOrb) { CurseOrbItem.reel(level, caster, at, orb, color); return; }
            // Sixteen frames where t = i / 15 runs the curse to the caster's hand. The path arcs
            // up to one block at t = 0.5, and the size falls from 0.4 to 0.15 times min(1.6, s).
            Scheduler.repeat(16, i -> {
                // Stops at once if the caster dies mid-flight.
                if (!caster.isAlive()) return false;
                Vec3 h = Aim.hand(caster, true);
                double t = i / 15.0, e = t * t * (3 - 2 * t); // smoothstep into the hand
                Vec3 p = at.lerp(h, e).add(0, Math.sin(t * Math.PI) * 1.0, 0);
                // it shrinks on its way in
                CurseMoves.orb3d(level, p, color, (float) (0.4 - 0.25 * t) * Math.min(1.6f, s), i);
                // The final frame plays the seal sound and flash in the hand.
                if (i == 15) {
                    Sfx.play(level, h, CaptureBook.SEAL, 1.0f);
                    Fx.one(level, Fx.particle(FxKind.GLYPH).color(GOOD).to(0xC8B070).size(0.6f).life(16).flat(caster.getLookAngle()).hold().spin(0.3f).build(), h, Vec3.ZERO);
                    Fx.flare(level, h, color, 0.9f, 8);
                    Fx.embers(level, h, 0xC8B070, 8, 0.5);
                    if (caster instanceof ServerPlayer sp) Fx.kick(sp, 24);
                }
                return true;
            });
            return;
        }
        // the seal held, but there is no room to keep the curse
        JJK.devLog("[Capture] {} held, but the book is full", target.getName().getString());
        restore(st);
        Fx.sound(level, at, SoundEvents.BUNDLE_INSERT_FAIL, 1.0f, 0.6f);
    }

    /** It breaks free: the price is paid, and then some. */
    private static void breakFree(ServerLevel level, State st, int pulse) {
        var caster = st.caster;
        var target = st.target;
        restore(st);
        Vec3 mid = center(target);
        float w = Math.max(0.8f, target.getBbWidth());
        Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(ENRAGED).to(0x0A050E).size(0.3f, w + 5f).life(10).easeOut().build(), mid, Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.RING).color(CaptureSeal.oddsColor(st.odds.chance)).to(0x3A2A4A).size(w + 0.5f, w + 4f).life(9).flat(Fx.UP).easeOut().flash().build(), target.position().add(0, 0.1, 0), Vec3.ZERO);
        Fx.sparks(level, mid, Fx.UP, CaptureSeal.oddsColor(st.odds.chance), 18, 0.5f, 1.4f);
        Fx.spawn(level, ParticleTypes.SQUID_INK, mid, 24, w * 0.6, 0.18);
        Feel.groundKick(level, target.position().add(0, 0.2, 0), ENRAGED, Math.min(2.0f, w));
        Sfx.play(level, mid, BREAK, 1.5f);
        Fx.shakeNear(level, mid, 16, 8);
        // Knockback and kick reach the caster only when alive and within 12 blocks.
        if (caster.isAlive() && caster.distanceTo(target) < 12) {
            Aim.knockFrom(caster, target.position(), 0.9, 0.35);
            if (caster instanceof ServerPlayer sp) Fx.kick(sp, 30);
        }
        // THE ENRAGE: power up and remember who put it in chains
        target.addEffect(new MobEffectInstance(MobEffects.SPEED, ENRAGE_TICKS, 1, false, false, false));
        target.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ENRAGE_TICKS, 1, false, false, false));
        // Stores the game tick when the enrage ends in the target's persistent data.
        target.getPersistentData().putLong("jjk_enraged_until", level.getGameTime() + ENRAGE_TICKS);
        Fx.aura(target, ENRAGED, ENRAGE_TICKS, 1.0f);
        Fx.attachGlow(target, 4, Vec3.ZERO, ENRAGED, Math.max(1.2f, w * 1.2f), ENRAGE_TICKS);
        Fx.sound(level, mid, SoundEvents.RAVAGER_ROAR, 1.2f, 0.7f);
        // Only Mobs can take a target, and creative or spectator players are never chosen.
        if (target instanceof Mob m && caster.isAlive()
                && (!(caster instanceof Player p) || !p.isCreative() && !p.isSpectator()))
            m.setTarget(caster); // and it wants you
        // Casters without sorcerer data get no cooldown.
        if (caster.hasData(ModAttachments.SORCERER)) {
            var d = caster.getData(ModAttachments.SORCERER);
            if (d.cooldown(COOLDOWN_KEY) < FAIL_COOLDOWN) d.setCooldown(COOLDOWN_KEY, FAIL_COOLDOWN);
        }
        JJK.devLog("[Capture] {} BROKE FREE on pulse {} (chance was {}%): enraged {} s, Capture cooldown {} s",
                target.getName().getString(), pulse, Math.round(st.odds.chance * 1000) / 10f, ENRAGE_TICKS / 20, FAIL_COOLDOWN / 20);
    }

    /** Puts the target back as it was found. */
    private static void restore(State st) {
        var target = st.target;
        SEALING.remove(target.getUUID());
        if (st.frozen) {
            var inst = target.getAttribute(Attributes.SCALE);
            if (inst != null) inst.setBaseValue(st.baseScale);
            if (target instanceof Mob m && !Stun.isStunned(m)) m.setNoAi(st.hadNoAi);
        }
    }

    /**
     * End path for a target that died or vanished: only restore, nothing else.
     */
    private static void finish(State st) {
        restore(st);
    }

    /** Capture odds; perPulse is the cube root of chance, so three held pulses multiply back to chance. */
    record Odds(float chance, float missing, Grade casterGrade, Grade curseGrade, int diff, float bonus, float cap) {
        float perPulse() { return chance <= 0 ? 0 : (float) Math.cbrt(chance); }
    }

    /** Missing-HP fraction + 0.2 per grade step + bonuses, clamped to the cap; zero above half health.
        Bonuses: +0.05 for a stunned or heavily slowed target, +0.05 for an awakened target under a quarter CE,
        -0.10 (cap 0.85) for SPECIAL+ curses, -0.15 (cap 0.75) for bosses. */
    static Odds odds(LivingEntity caster, LivingEntity target) {
        // Flooring max health at 1 prevents division by zero.
        float max = Math.max(1, target.getMaxHealth());
        float missing = Mth.clamp(1f - target.getHealth() / max, 0f, 1f);
        Grade cg = caster.hasData(ModAttachments.SORCERER)
                ? caster.getData(ModAttachments.SORCERER).grade() : Grade.GRADE_2;
        Grade tg = CaptureBook.gradeOf(target);
        // Grade difference by enum ordinal; each step moves the chance by 0.2 in either direction.
        int diff = cg.ordinal() - tg.ordinal();
        float bonus = 0;
        var slow = target.getEffect(MobEffects.SLOWNESS);
        // Slowness counts only at amplifier 3 or above; the stun and slowness cases together give
        // a single +0.05.
        if (Stun.isStunned(target) || (slow != null && slow.getAmplifier() >= 3)) bonus += 0.05f;
        if (target.hasData(ModAttachments.SORCERER)) {
            var td = target.getData(ModAttachments.SORCERER);
            if (td.awakened() && td.ce() < td.maxCe() * 0.25f) bonus += 0.05f;
        }
        float cap = 0.99f;
        if (CaptureBook.isBoss(target)) { bonus -= 0.15f; cap = 0.75f; }
        else if (tg.atLeast(Grade.SPECIAL)) { bonus -= 0.10f; cap = 0.85f; }
        // tooHealthy overrides every bonus with 0. Otherwise the target is at most at half health,
        // so with max health of at least 1, missing starts at 0.5.
        float chance = tooHealthy(target) ? 0f
                : Mth.clamp(missing + 0.2f * diff + bonus, 0f, cap);
        return new Odds(chance, missing, cg, tg, diff, bonus, cap);
    }

    /** Above half health a target cannot be captured. */
    static boolean tooHealthy(LivingEntity target) {
        return target.getHealth() > target.getMaxHealth() * 0.5f;
    }

    /** Dark red at hopeless odds, gold at good ones. */
    static int oddsColor(float chance) {
        return lerpColor(POOR, GOOD, Mth.clamp(chance, 0f, 1f));
    }

    /**
     * Interpolates each 8-bit channel and truncates. At t = 0.5, red 0x7A (122) to 0xFF (255)
     * gives 188.5, stored as 188.
     */
    private static int lerpColor(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 0xff, (b >> 16) & 0xff);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xff, (b >> 8) & 0xff);
        int bl = (int) Mth.lerp(t, a & 0xff, b & 0xff);
        return (r << 16) | (g << 8) | bl;
    }
}
