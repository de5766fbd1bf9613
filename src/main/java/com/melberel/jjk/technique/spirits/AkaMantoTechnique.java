/*
 * Defines a cursed technique with three targeted moves, each registered in the constructor with a
 * cast handler that plays out over later ticks through Scheduler.repeat or RaidMoves.later. The
 * question move draws a red and a blue cape beside the target for 62 ticks. It then reads how far
 * the target moved sideways to pick cutRed, drainBlue, or both at reduced per-hit damage. Cape
 * Swirl spins cape particles for 12 ticks, then moves the caster behind the target for one cut.
 * Crimson Crescent sends a slash along a fixed line and damages each foe it passes at most once,
 * tracked by entity id.
 */
package com.melberel.jjk.technique.spirits;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.raid.RaidMoves;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Red or Blue: a question becomes a legend - cut, or be drained. */
public class AkaMantoTechnique extends CursedTechnique {
    /**
     * Packed RGB colours used by the capes and slashes; INK is the near-black layer drawn under
     * the coloured strands.
     */
    public static final int RED = 0xB01822;
    public static final int BLUE = 0x2A44B0;
    public static final int INK = 0x0A050E;

    public AkaMantoTechnique() {
        super("red_or_blue", "Red or Blue");
        description("The masked figure of the school legend: \"red cape, or blue cape?\" - "
                + "cut red with blood, or drained blue. Both answers are wrong.");
        colors(RED, BLUE);
        weight(0);
        // The question resolves only after its 62-tick display, so its damage lands once the
        // target's sideways position is read at the end.
        addMove(Move.tap("red_or_blue", "Red or Blue?")
                .desc("Ask the question: a red cape hangs on one side of the target, a blue one on the "
                        + "other. Whichever it steps toward is its fate - cut red, or drained blue. "
                        + "Answer nothing, and it gets both").unlock(Grade.GRADE_3).cost(45)
                .cooldownSeconds(20).needsTarget(16).damage(5, "x5").anim("arms_spread").releaseDelay(-1)
                .onCast(AkaMantoTechnique::question));
        addMove(Move.tap("cape_swirl", "Cape Swirl")
                .desc("Vanish in a swirl of your cape and be behind the target, cutting")
                .unlock(Grade.GRADE_2).cost(30).cooldownSeconds(10).needsTarget(24).damage(12)
                .anim("blink").releaseDelay(-1).onCast(AkaMantoTechnique::swirl));
        addMove(Move.tap("crimson_crescent", "Crimson Crescent")
                .desc("Fling your cape's edge: a crescent of red flies 20 blocks, cutting through "
                        + "everything in its line").unlock(Grade.GRADE_1).cost(40).cooldownSeconds(9)
                .needsTarget(22).damage(16).anim("sweep").releaseDelay(-1)
                .onCast(AkaMantoTechnique::crescent));
    }

    /** Draw one flowing cape: edge lines hanging/flapping below the shoulders. */
    static void cape(ServerLevel lvl, Vec3 top, Vec3 side, int color) {
        // Draws three strands at -0.3, 0 and +0.3 along side. The centre ink strand hangs 2.2 and
        // the outer ones 2.0, so the hem curves up at the edges. Each ink strand runs 0.1 longer
        // than its coloured one, which leaves a dark fringe below it.
        for (int k = -1; k <= 1; k++) {
            Vec3 a = top.add(side.scale(k * 0.3));
            Fx.line(lvl, Fx.dust(INK, 1.1f), a, a.add(0, -2.2 + Math.abs(k) * 0.2, 0), 4, 0);
            Fx.line(lvl, Fx.dust(color, 0.9f), a, a.add(0, -2.1 + Math.abs(k) * 0.2, 0), 4, 0);
        }
    }

    private static void question(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(16);
        if (t == null) return;
        ServerLevel lvl = ctx.level();
        ctx.sound(SoundEvents.AMBIENT_CAVE.value(), 2f, 0.6f);

        // f is the flattened caster-to-target direction and side is f turned a quarter turn in the
        // horizontal plane. Both are fixed at cast, as is start, so the target's later movement is
        // measured against its original spot.
        Vec3 f = RaidMoves.flat(t.position().subtract(c.position()), c);
        Vec3 side = new Vec3(-f.z, 0, f.x); // the masked figure's right
        Vec3 start = t.position();
        Scheduler.repeat(62, i -> {
            // If either one dies, the question ends before it resolves and neither fate is
            // applied.
            if (!c.isAlive() || !t.isAlive()) return false;
            // two capes flapping to either side
            if (i % 3 == 0) {
                // Capes sit 2.4 blocks to either side and 2.6 up and are redrawn every third tick.
                // f is passed as cape's side, so the three strands spread along the caster-target
                // axis.
                cape(lvl, start.add(side.scale(2.4)).add(0, 2.6, 0), f, RED);
                cape(lvl, start.add(side.scale(-2.4)).add(0, 2.6, 0), f, BLUE);
            }
            // Pitch rises as 0.5 + i/120: 0.5, about 0.67, about 0.83, then 1.0 at i = 60.
            if (i % 20 == 0) Fx.sound(lvl, start, SoundEvents.ENDERMAN_STARE, 0.8f, 0.5f + i / 120f);
            if (i == 61) {
                // which cape did they step toward?
                double answer = t.position().subtract(start).dot(side);
                boolean red = answer > 1.0;
                boolean blue = answer < -1.0;
                // Movement within one block either way counts as no answer, so both fates run with
                // half set and each hit drops from 5 to 3.
                if (!red && !blue) red = blue = true; // no answer: both legends
                if (red) cutRed(ctx, t, red && blue);
                if (blue) drainBlue(ctx, t, red && blue);
            }
            return true;
        });
    }

    private static void cutRed(MoveContext ctx, LivingEntity t, boolean half) {
        ServerLevel lvl = ctx.level();
        LivingEntity c = ctx.caster();
        // Five cuts fall on ticks 0, 5, 10, 15 and 20 of 25. Each deals 5 (3 when half) at a
        // random slash angle near 0.55 of the target's height, and a dead target stops the cuts.
        Scheduler.repeat(25, i -> {
            if (!t.isAlive()) return false;
            if (i % 5 == 0) {
                Vec3 at = t.position().add(0, t.getBbHeight() * 0.55, 0);
                Vec3 dir = new Vec3(lvl.getRandom().nextGaussian(), 0.2, lvl.getRandom().nextGaussian());
                Fx.slash(lvl, at, dir.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : dir.normalize(),
                        lvl.getRandom().nextFloat() * 180f, RED, 1.5f, 5);
                Fx.spawn(lvl, Fx.blood(1.1f), at, 12, 0.3, 0.12);
                Fx.sound(lvl, at, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 1.3f);
                ctx.damage(t, half ? 3 : 5);
            }
            return true;
        });
        // The slowness and the caster's laugh run as soon as cutRed is called, not after the
        // scheduled cuts.
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
        if (c.isAlive()) Fx.sound(lvl, c.position(), SoundEvents.WITCH_CELEBRATE, 0.8f, 0.5f);
    }

    private static void drainBlue(MoveContext ctx, LivingEntity t, boolean half) {
        ServerLevel lvl = ctx.level();
        LivingEntity c = ctx.caster();
        // The stun, wither and darkness land up front; the scheduled part below only draws and
        // drains.
        Stun.apply(t, 40);
        t.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1));
        t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0));
        // a blue thread sucked up the target every half-second; strength to the caster
        Scheduler.repeat(40, i -> {
            if (!t.isAlive()) return false;
            Vec3 at = t.position();
            // a advances half a radian per tick, circling the mote 0.7 out while its height climbs
            // 0.1 per tick and resets every 20 ticks, giving two rising spirals.
            double a = i * 0.5;
            Fx.one(lvl, Fx.dust(BLUE, 1.1f), at.add(Math.cos(a) * 0.7, (i % 20) * 0.1, Math.sin(a) * 0.7), Vec3.ZERO);
            // Drains fire on ticks 9, 19, 29 and 39: four pulses of 5 damage (3 when half), each
            // healing the caster by the same amount only while it lives.
            if (i % 10 == 9) {
                ctx.damage(t, half ? 3 : 5);
                if (c.isAlive()) {
                    c.heal(half ? 3 : 5);
                    Fx.line(lvl, Fx.dust(0x6A0A14, 0.7f), at.add(0, t.getBbHeight() * 0.6, 0),
                            c.position().add(0, c.getBbHeight() * 0.6, 0), 3, 0);
                }
                Fx.sound(lvl, at, SoundEvents.HONEY_DRINK.value(), 1f, 0.5f);
            }
            return true;
        });
    }

    private static void swirl(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(24);
        if (t == null) return;
        RaidMoves.clip(ctx, "swirl");
        ServerLevel lvl = ctx.level();
        ctx.sound(SoundEvents.ELYTRA_FLYING, 1f, 1.6f);
        // The swirl plays for 12 ticks at the caster's position; the blink and cut happen only on
        // index 11, and only if the target is still alive.
        Scheduler.repeat(12, i -> {
            if (!c.isAlive()) return false;
            Vec3 p = c.position();
            // Three motes sit 2.1 radians apart, about a third of a turn, on a 1.1-radius ring
            // that turns 0.9 radians and rises 0.15 per tick.
            double a = i * 0.9; // cape swirl around the vanishing body
            for (int k = 0; k < 3; k++) {
                Fx.one(lvl, Fx.dust(k == 1 ? BLUE : RED, 1.3f),
                        p.add(Math.cos(a + k * 2.1) * 1.1, 0.3 + i * 0.15, Math.sin(a + k * 2.1) * 1.1),
                        Vec3.ZERO);
            }
            if (i == 11 && t.isAlive()) {
                // The destination is 1.5 blocks opposite the target's flattened look direction,
                // which puts it behind the target.
                Vec3 to = t.position().add(RaidMoves.flat(t.getLookAngle(), t).scale(-1.5));
                Fx.smoke(lvl, p.add(0, 1, 0), 0x6A0A14, 10, 0.8);
                ctx.relocate(to);
                // Yaw is atan2(-dx, dz) in degrees from the new spot to the target, so a target
                // due +z gives 0 and the caster faces it after the blink.
                c.setYRot((float) (Math.atan2(-(t.getX() - to.x), t.getZ() - to.z) * 180 / Math.PI));
                c.setYHeadRot(c.getYRot());
                RaidMoves.clip(ctx, "attack");
                Vec3 at = t.position().add(0, t.getBbHeight() * 0.6, 0);
                Vec3 f = RaidMoves.flat(at.subtract(to), c);
                Fx.slash(lvl, at, f, 90, INK, 2.4f, 7);
                Fx.slash(lvl, at, f, 90, RED, 2.1f, 6);
                Fx.spawn(lvl, Fx.blood(1.1f), at, 14, 0.3, 0.12);
                Fx.sound(lvl, at, SoundEvents.PLAYER_ATTACK_CRIT, 1.4f, 0.7f);
                ctx.damage(t, 12);
            }
            return true;
        });
    }

    private static void crescent(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(22);
        if (t == null) return;
        RaidMoves.clip(ctx, "attack");
        ServerLevel lvl = ctx.level();
        ctx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f);
        // Ids of foes already cut. The set is shared across all ten steps, so a foe caught by two
        // overlapping 1.8-radius checks takes 16 only once.
        Set<Integer> hit = new HashSet<>();
        RaidMoves.later(7, c, () -> {
            // Origin and direction are read when the delayed release runs, not at cast, and then
            // stay fixed while the crescent travels.
            Vec3 from = c.position().add(0, c.getBbHeight() * 0.55, 0);
            Vec3 dir = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(from).normalize();
            Scheduler.repeat(10, i -> {
                // Step i puts the crescent 2 + 2i blocks out, from 2 to 20 over the ten steps.
                Vec3 p = from.add(dir.scale(2 + i * 2.0));
                Fx.slash(lvl, p.subtract(dir.scale(0.2)), dir, 0, INK, 1.9f, 3);
                Fx.slash(lvl, p, dir, 0, RED, 1.7f, 3);
                if (i % 3 == 0) Fx.sound(lvl, p, SoundEvents.PHANTOM_FLAP, 1f, 1.4f);
                for (LivingEntity e : RaidMoves.foes(c, p, 1.8)) {
                    if (hit.add(e.getId())) {
                        ctx.damage(e, 16);
                        e.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0));
                        Fx.spawn(lvl, Fx.blood(1.1f), e.position().add(0, e.getBbHeight() * 0.6, 0), 12, 0.3, 0.12);
                    }
                }
                return true;
            });
        });
    }
}
