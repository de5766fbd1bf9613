/*
 * Defines a cursed technique with three targeted moves whose handlers play out over later ticks
 * through RaidMoves.later and Scheduler.repeat. Kingly Cleave and Rebel Host each fix a flattened
 * direction toward the target at cast. They then advance a point along it step by step and damage
 * foes near that point, keeping a set of entity ids so each foe is hit at most once per cast.
 * Storm of Otake keeps a cloud above the target's cast position and marks six strike spots near
 * the target, each struck seven ticks after its warning ring.
 */
package com.melberel.jjk.technique.spirits;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.raid.RaidMoves;
import com.melberel.jjk.util.Scheduler;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Rebel King: the oni oversize axe, rebel army, storm of Otake. */
public class AkuroTechnique extends CursedTechnique {
    /**
     * Packed RGB colours: EMBER and CURSE are the technique's colours, while INK and SHADE build
     * the riders, cracks and bolts.
     */
    public static final int EMBER = 0xB8301E;
    public static final int INK = 0x0A050E;
    public static final int CURSE = 0x7A3AB8;
    public static final int SHADE = 0x5A3A8A;

    public AkuroTechnique() {
        super("rebel_king", "Rebel King");
        description("The rebel oni king of the north: an axe that splits the earth, an army of "
                + "shades, and the storm Otakemaru called down.");
        colors(EMBER, CURSE);
        weight(0);
        addMove(Move.tap("kingly_cleave", "Kingly Cleave")
                .desc("Raise the oversized axe overhead and bring it down: the ground splits open in "
                        + "a line toward the target, throwing everything on it")
                .unlock(Grade.GRADE_3).cost(40).cooldownSeconds(11).needsTarget(14).damage(14)
                .anim("ground_slam").releaseDelay(-1).onCast(AkuroTechnique::cleave));
        addMove(Move.tap("rebel_host", "Rebel Host")
                .desc("Raise the axe and roar: the rebel army you once led rides out as a line of "
                        + "shades and charges through everything in front")
                .unlock(Grade.GRADE_2).cost(50).cooldownSeconds(16).needsTarget(20).damage(12)
                .anim("raise_hand").releaseDelay(-1).onCast(AkuroTechnique::rebelHost));
        addMove(Move.tap("storm_of_otake", "Storm of Otake")
                .desc("Call down the storm: black clouds darken the sky over the target and black "
                        + "lightning strikes through them, six times")
                .unlock(Grade.GRADE_1).cost(60).cooldownSeconds(20).needsTarget(24).damage(10, "x6")
                .anim("arms_spread").releaseDelay(-1).onCast(AkuroTechnique::storm));
    }

    private static void cleave(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(14);
        if (t == null) return;
        ServerLevel lvl = ctx.level();
        ctx.sound(SoundEvents.RAVAGER_ROAR, 1.8f, 0.5f);
        // dir is fixed at cast, but start below uses the caster's position when the delayed slam
        // fires. Moving during the 19-tick wind-up therefore shifts the line without turning it.
        Vec3 dir = RaidMoves.flat(t.position().subtract(c.position()), c);
        // the axe comes down, then the earth catches up a beat later
        Set<Integer> hit = new HashSet<>();
        RaidMoves.later(19, c, () -> {
            // The crack starts half the caster's width plus 1.5 blocks ahead, so it begins clear
            // of the caster's feet.
            Vec3 start = c.position().add(dir.scale(c.getBbWidth() * 0.5 + 1.5));
            Fx.impact(lvl, start.add(0, 0.3, 0), EMBER, 2.4f);
            Fx.sound(lvl, start, SoundEvents.MACE_SMASH_GROUND_HEAVY, 2.5f, 0.5f);
            Fx.shakeNear(lvl, start, 18, 12);
            Scheduler.repeat(12, i -> {
                // Twelve steps 1.1 blocks apart run the crack about 12.1 blocks past start.
                Vec3 p = start.add(dir.scale(i * 1.1));
                // Debris copies the block just under the point and is skipped over air, so the
                // crack still draws across gaps but throws no chunks there.
                BlockState ground = lvl.getBlockState(BlockPos.containing(p).below());
                if (!ground.isAir()) {
                    Fx.chunks(lvl, p.add(0, 0.2, 0), ground, 4, 0.35f, 30);
                }
                Fx.cracks(lvl, Fx.dust(INK, 1.2f), p.add(0, 0.05, 0), 1.2, 3);
                Fx.spawn(lvl, Fx.dust(EMBER, 1.1f), p.add(0, 0.3, 0), 6, 0.3, 0.06);
                if (i % 3 == 0) {
                    Fx.sound(lvl, p, SoundEvents.ROOTED_DIRT_BREAK, 1.6f, 0.5f);
                }
                for (LivingEntity e : RaidMoves.foes(c, p, 1.8)) {
                    if (hit.add(e.getId())) {
                        ctx.damage(e, 14);
                        // The launch is mostly upward (0.9), with a 0.4 push along the crack.
                        RaidMoves.move(e, dir.scale(0.4).add(0, 0.9, 0));
                    }
                }
                return true;
            });
        });
    }

    private static void rebelHost(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(20);
        if (t == null) return;
        RaidMoves.clip(ctx, "rally");
        ServerLevel lvl = ctx.level();
        ctx.sound(SoundEvents.RAID_HORN.value(), 2f, 0.6f);
        ctx.sound(SoundEvents.RAVAGER_ROAR, 2f, 0.5f);

        Vec3 dir = RaidMoves.flat(t.position().subtract(c.position()), c);
        // side is dir turned a quarter turn horizontally. The seven ranks, k = -3..3, sit 1.3
        // apart along it and span 7.8 blocks.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        Set<Integer> hit = new HashSet<>();
        RaidMoves.later(12, c, () -> {
            Vec3 line0 = c.position().add(dir.scale(2.0));
            Fx.sound(lvl, line0, SoundEvents.HORSE_GALLOP, 2.5f, 0.6f);
            Scheduler.repeat(26, i -> {
                // The line moves 0.85 blocks per tick, about 21 blocks over 26 ticks.
                Vec3 mid = line0.add(dir.scale(i * 0.85));
                Fx.sound(lvl, mid, SoundEvents.HORSE_STEP, 1.4f, 0.5f);
                for (int k = -3; k <= 3; k++) {
                    // Outer ranks trail 0.4 per step from the centre, so the line forms a wedge
                    // led by k = 0, and rank 3 trails by 1.2.
                    Vec3 base = mid.add(side.scale(k * 1.3)).add(dir.scale(Math.abs(k) * -0.4));
                    // Java's % keeps the sign, so i + k = -3 gives -1 and is skipped like any odd
                    // sum. Only ranks with an even i + k draw, alternating each tick.
                    if ((i + k) % 2 != 0) continue; // the line rides, half the ranks seen at a time
                    // a rider: a dark shade with a glowing ember horse-head and a lance
                    Fx.line(lvl, Fx.dust(INK, 1.4f), base, base.add(0, 2, 0), 4, 0); // torso
                    Fx.line(lvl, Fx.dust(SHADE, 1f), base.add(0, 0.1, 0), base.add(0, 1.9, 0), 3, 0);
                    Fx.line(lvl, Fx.dust(INK, 0.7f), base.add(0, 1.3, 0), base.add(0, 1.3, 0).add(dir.scale(1.6)), 4, 0); // lance
                    Fx.one(lvl, Fx.glowDust(EMBER, 0.5f), base.add(0, 1.8, 0).add(dir.scale(0.2)), Vec3.ZERO); // eyes
                }
                // The 5-block search around mid is cut to a slab by keeping only foes within 1.6
                // blocks of mid along dir, so the charge hits those its front passes over.
                for (LivingEntity e : RaidMoves.foes(c, mid.add(0, 1, 0), 5)) {
                    if (Math.abs(e.position().subtract(mid).dot(dir)) > 1.6) continue;
                    if (hit.add(e.getId())) {
                        ctx.damage(e, 12);
                        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
                        RaidMoves.move(e, dir.scale(1.3).add(0, 0.45, 0));
                        Fx.impact(lvl, e.position().add(0, 1, 0), dir, SHADE, 1.2f);
                    }
                }
                return true;
            });
        });
    }

    private static void storm(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(24);
        if (t == null) return;
        RaidMoves.clip(ctx, "storm");
        ServerLevel lvl = ctx.level();
        ctx.sound(SoundEvents.ELDER_GUARDIAN_CURSE, 1.6f, 0.4f);
        // The cloud is fixed 11 blocks above where the target stood at cast and does not follow
        // it.
        Vec3 sky = t.position().add(0, 11, 0);
        Scheduler.repeat(70, i -> {
            if (!c.isAlive()) return false;
            if (i % 4 == 0) {
                Fx.smoke(lvl, sky, 0x141018, 10, 6.0);
                Fx.disc(lvl, Fx.dust(INK, 2.4f), sky, 6.5, 30, 0.02f);
            }
            if (i == 18) {
                // Darkness on tick 18 falls on foes within 10 blocks of the target's current
                // position, just before the first seal.
                for (LivingEntity e : RaidMoves.foes(c, t.position(), 10)) {
                    e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0));
                }
            }
            // six bolts: warning seal on the ground, then the sky breaks
            if (i >= 20 && (i - 20) % 8 == 0 && i < 68) {
                // Each spot scatters around the living target with a standard deviation of 1.8
                // blocks per axis, or around the cast position once the target has died.
                Vec3 at = (t.isAlive() ? t.position() : sky.add(0, -11, 0))
                        .add(lvl.getRandom().nextGaussian() * 1.8, 0, lvl.getRandom().nextGaussian() * 1.8);
                Fx.ring(lvl, Fx.dust(INK, 1.3f), at.add(0, 0.1, 0), Fx.UP, 2.1, 16, 0);
                Fx.ring(lvl, Fx.glowDust(EMBER, 0.9f), at.add(0, 0.12, 0), Fx.UP, 2.0, 14, 0);
                // at is captured per bolt, so each strike lands exactly where its seal was drawn
                // seven ticks earlier, even if the target has moved.
                RaidMoves.later(7, c, () -> {
                    Fx.lightning(lvl, at.add(0, 12, 0), at, SHADE, 1f, true);
                    Fx.flash(lvl, at.add(0, 0.6, 0), SHADE, 2.4f, 4);
                    Fx.impact(lvl, at.add(0, 0.3, 0), SHADE, 1.3f);
                    Fx.sound(lvl, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.6f, 0.7f);
                    Fx.sound(lvl, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.4f, 0.6f);
                    // Every foe within 2.2 of the spot takes 10. No id set is kept here, so one
                    // foe can be hit by several bolts.
                    for (LivingEntity e : RaidMoves.foes(c, at, 2.2)) ctx.damage(e, 10);
                });
            }
            return true;
        });
    }
}
