/*
 * Sets up a technique of three rat moves, each built in the constructor by a Move builder whose
 * onCast lambda does the work only when the move is cast. Rat Flood waits, then strikes and
 * afflicts everything around the caster. Plague Breath hands a cone attack to RaidMoves. Gnawing
 * Nest flies a knot of rats along an arc to the target over 16 scheduled steps, then runs an
 * 80-step nest that bites at the landing point. The scheduled lambdas capture the caster, level
 * and positions from the cast; the moves share only the two colour constants.
 */
package com.melberel.jjk.technique.raid;

import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/** Plague Knot. Rats bound by their tails into one curse: floods of
 *  gnawing rats, and breath that carries the plague. */
public class RatKingTechnique extends CursedTechnique {

    /**
     * Packed RGB colour used for the rat dust, the Rat Flood slam and the nest's landing impact.
     */
    public static final int FUR    = 0x5A4A3A;
    public static final int PLAGUE = 0x6A8A3A;

    public RatKingTechnique() {
        super("plague_knot", "Plague Knot");
        description("Rats bound by their tails into one curse: floods"
            + " of gnawing rats and breath that carries the plague.");
        colors(0x7A6A5A, PLAGUE);
        weight(0);

        addMove(Move.tap("rat_flood", "Rat Flood")
            .desc("The knot tears loose into a flood of gnawing rats that"
                + " pours out across the ground: poison and slowness")
            .unlock(Grade.GRADE_4).cost(25).cooldownSeconds(8)
            .needsTarget(10).damage(11)
            .anim("arms_spread").releaseDelay(-1).onCast(c -> {
                LivingEntity who = c.caster();
                // Damage is fixed from RaidMoves.base at cast time, at 90%.
                float dmg = RaidMoves.base(c) * 0.9f;
                RaidMoves.later(16, who, () -> {
                    // who.position() is read when the delayed block runs, so the blast centres on
                    // wherever the caster stands 16 later, not where they cast.
                    RaidMoves.slam(who, who.position(), 8, dmg, 0.2,
                        FUR, SoundEvents.SILVERFISH_AMBIENT);
                    // MobEffectInstance takes a duration in ticks and an amplifier, so this gives
                    // Poison II for 5 s and Slowness II for 3 s within 8 of the caster.
                    RaidMoves.effects(who, who.position(), 8,
                        new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.POISON, 100, 1),
                        new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.SLOWNESS, 60, 1));
                    com.melberel.jjk.fx.Fx.spawn(c.level(), ParticleTypes.SQUID_INK,
                        who.position().add(0, 0.3, 0), 60, 4, 0.05);
                });
            }));

        addMove(Move.tap("plague_breath", "Plague Breath")
            .desc("Breathe out the sickness of the plague in a cone:"
                + " poison and nausea for everyone in it")
            .unlock(Grade.GRADE_4).cost(25).cooldownSeconds(11)
            .needsTarget(9).damage(12, "x4")
            .anim("channel_forward").releaseDelay(-1).onCast(c -> {
                LivingEntity tg = c.target(9);
                // With no target within 9 the cast stops here, before the clip plays.
                if (tg == null) return;
                RaidMoves.clip(c, "special2");
                RaidMoves.cone(c.caster(), tg, 9, 50, RaidMoves.base(c),
                    PLAGUE, ParticleTypes.SNEEZE, SoundEvents.RAVAGER_ROAR,
                    null,
                    new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.POISON, 120, 1),
                    new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.NAUSEA, 120, 0));
            }));

        addMove(Move.tap("gnawing_nest", "Gnawing Nest")
            .desc("Fling a writhing knot of rats onto the target: where it"
                + " lands it bursts into a nest that gnaws at everything"
                + " inside and leaves them starving")
            .unlock(Grade.GRADE_3).cost(30).cooldownSeconds(13)
            .needsTarget(16).damage(4, "/0.5 s")
            .anim("throw").releaseDelay(-1).onCast(c -> {
                LivingEntity who = c.caster();
                LivingEntity tg = c.target(16);
                if (tg == null) return;
                RaidMoves.clip(c, "roar");
                var level = c.level();
                // Each bite deals 30% of the base damage, fixed at cast time.
                float bite = RaidMoves.base(c) * 0.3f;
                // The knot arcs from the hands to the target...
                c.sound(SoundEvents.SILVERFISH_HURT, 2.0f, 0.5f);
                // The start point is 80% of the caster's height. Both ends are captured now, so
                // the knot flies to where the target stood at cast even if it moves.
                net.minecraft.world.phys.Vec3 from = who.position()
                    .add(0, who.getBbHeight() * 0.8, 0);
                net.minecraft.world.phys.Vec3 to = tg.position();
                com.melberel.jjk.util.Scheduler.repeat(16, i -> {
                    // k runs from 1/16 to 1, so the last step (i == 15) sits exactly on the
                    // target. sin(k*pi)*4 lifts the path into an arc: at i = 7, k = 0.5 and the
                    // knot is 4 blocks above the straight line.
                    double k = (i + 1) / 16.0;
                    net.minecraft.world.phys.Vec3 p = from.lerp(to, k).add(0,
                        Math.sin(k * Math.PI) * 4, 0);
                    com.melberel.jjk.fx.Fx.spawn(level,
                        com.melberel.jjk.fx.Fx.dust(0x0A050E, 1.6f), p, 3, .25, .01);
                    com.melberel.jjk.fx.Fx.spawn(level,
                        com.melberel.jjk.fx.Fx.dust(FUR, 1.2f), p, 5, .3, .02);
                    if (i == 15) {
                        // ...and lands.
                        com.melberel.jjk.fx.Fx.impact(level,
                            to.add(0, 0.3, 0), FUR, 0.9f);
                        com.melberel.jjk.fx.Fx.sound(level, to,
                            SoundEvents.SILVERFISH_AMBIENT, 2.0f, 0.6f);
                    }
                    // Returning true lets the repeat run its full count.
                    return true;
                });
                // The delay of 16 matches the 16 arc steps, so the nest opens as the knot lands,
                // at the captured point to.
                RaidMoves.later(16, who, () ->
                    // The nest gnaws for 4 seconds at the landing point.
                    com.melberel.jjk.util.Scheduler.repeat(80, i -> {
                        // Both dust rings are redrawn every 4th tick, 20 times over the 80.
                        if (i % 4 == 0) {
                            com.melberel.jjk.fx.Fx.disc(level,
                                com.melberel.jjk.fx.Fx.dust(0x0A050E, 1.4f),
                                to.add(0, 0.08, 0), 3, 14, 0.02f);
                            com.melberel.jjk.fx.Fx.disc(level,
                                com.melberel.jjk.fx.Fx.dust(FUR, 1.1f),
                                to.add(0, 0.12, 0), 2.8, 18, 0.06f);
                        }
                        // Bites land on i = 0, 10, ..., 70: eight bites, one per half second,
                        // matching the "/0.5 s" damage label. Each foe within 3.2 takes Hunger III
                        // for 6 s and a 1 s Slowness II, which lasts longer than the 10-tick gap,
                        // so it is still running when the next bite lands.
                        if (i % 10 == 0) {
                            com.melberel.jjk.fx.Fx.sound(level, to,
                                SoundEvents.SILVERFISH_STEP, 1.4f, 0.7f);
                            for (LivingEntity e : RaidMoves.foes(who, to, 3.2)) {
                                RaidMoves.hurt(who, e, bite);
                                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                    net.minecraft.world.effect.MobEffects.HUNGER, 120, 2));
                                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                    net.minecraft.world.effect.MobEffects.SLOWNESS, 20, 1));
                            }
                        }
                        return true;
                    }));
            }));
    }
}
