/*
 * Sets up a train technique of three moves, each registered through a Move builder whose onCast
 * lambda runs only on cast. Express makes two dashes at the target, the second after a delay.
 * Packed Carriage pulls nearby foes in, then slams a point in front of the caster. Level Crossing
 * fixes a track through the target, flashes a 30-tick warning along it, then sweeps a moving
 * segment from one end to the other and hits each entity once. The delayed stages share positions
 * and damage captured at cast, plus a per-train set of entities already hit.
 */
package com.melberel.jjk.technique.raid;

import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/** Last Train. The crowded train made a curse: express runs, a carriage
 *  that swallows the platform, and a crossing no one clears. */
public class RushHourTechnique extends CursedTechnique {

    /**
     * Packed RGB colours: STEEL for the slam, beam and impacts, SIGNAL for the warning line and
     * lamps, LAMP for the train's head glow.
     */
    public static final int STEEL  = 0xB8C0A0;
    public static final int SIGNAL = 0xFF2A2A;
    public static final int LAMP   = 0xFFD040;

    public RushHourTechnique() {
        super("last_train", "Last Train");
        description("The crowded train made a curse: express runs, a"
            + " carriage that swallows the platform, and a crossing no"
            + " one clears.");
        colors(0xB8C0A0, LAMP);
        weight(0);

        addMove(Move.tap("express", "Express")
            .desc("Charge like a train at full speed - and come straight"
                + " back the way you came")
            .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(8)
            .needsTarget(18).damage(30)
            .anim("blink").releaseDelay(-1).onCast(c -> {
                LivingEntity who = c.caster();
                LivingEntity tg = c.target(18);
                if (tg == null) return;
                float dmg = RaidMoves.base(c);
                // The first run deals twice the base. The second, 24 later, dashes at the same
                // target for 1.6 times, so landing both runs totals 3.6 times the base.
                RaidMoves.dash(who, tg, 2.8, 14, dmg * 2.0f, 3.2,
                    ParticleTypes.CLOUD, SoundEvents.MINECART_RIDING, null);
                // ...and a second run a moment later.
                RaidMoves.later(24, who, () -> RaidMoves.dash(who, tg, 2.8,
                    14, dmg * 1.6f, 3.2, ParticleTypes.CLOUD,
                    SoundEvents.MINECART_RIDING, null));
            }));

        addMove(Move.tap("packed_carriage", "Packed Carriage")
            .desc("Drag everyone near into the packed carriage, then slam"
                + " the doors on them: nobody gets out unhurt")
            .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(12)
            .needsTarget(10).damage(27)
            .anim("arms_spread").releaseDelay(-1).onCast(c -> {
                LivingEntity who = c.caster();
                RaidMoves.clip(c, "special2");
                float dmg = RaidMoves.base(c) * 1.8f;
                // The slam is delayed 26 after the pull.
                RaidMoves.pull(who, 13, 24);
                RaidMoves.later(26, who, () -> {
                    // The doors slam in front; everyone still inside eats it.
                    net.minecraft.world.phys.Vec3 at = who.position()
                        .add(who.getLookAngle().scale(2));
                    RaidMoves.slam(who, at, 6, dmg, 0.3, STEEL,
                        SoundEvents.IRON_DOOR_CLOSE);
                    RaidMoves.effects(who, who.position(), 6,
                        new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.SLOWNESS, 80, 2),
                        new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.NAUSEA, 80, 0));
                });
            }));

        addMove(Move.tap("level_crossing", "Level Crossing")
            .desc("The crossing bells ring and a line lights up red through"
                + " the target: a moment later a phantom train tears down it,"
                + " hitting everything still on the tracks")
            .unlock(Grade.GRADE_3).cost(35).cooldownSeconds(13)
            .needsTarget(24).damage(33)
            .anim("point").releaseDelay(-1).onCast(c -> {
                LivingEntity who = c.caster();
                LivingEntity tg = c.target(24);
                if (tg == null) return;
                RaidMoves.clip(c, "roar");
                var level = c.level();
                float dmg = RaidMoves.base(c) * 2.2f;
                // f is the flattened direction from caster to target. side = (-f.z, 0, f.x) is f
                // turned a quarter turn about the vertical, so the track crosses the caster's line
                // at right angles through the target.
                net.minecraft.world.phys.Vec3 f = RaidMoves.flat(
                    tg.position().subtract(who.position()), who);
                net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(
                    -f.z, 0, f.x);
                // The track is fixed at cast from a = mid - 16*side to b = mid + 16*side, so the
                // train runs where the target stood even if it moves.
                net.minecraft.world.phys.Vec3 mid = tg.position();
                net.minecraft.world.phys.Vec3 a = mid.add(side.scale(-16));
                net.minecraft.world.phys.Vec3 b = mid.add(side.scale(16));
                // 1.5 s warning: the line flashes, the bells ring.
                com.melberel.jjk.util.Scheduler.repeat(30, i -> {
                    // i % 6 < 3 gives 3 ticks on and 3 off: five flashes over the 30-tick warning.
                    if (i % 6 < 3) {
                        RaidMoves.warnLine(level, a, b, SIGNAL);
                        com.melberel.jjk.fx.Fx.glow(level, a.add(0, 1.4, 0), SIGNAL, 1.6f, 3);
                        com.melberel.jjk.fx.Fx.glow(level, b.add(0, 1.4, 0), SIGNAL, 1.6f, 3);
                    }
                    // The bells ring on i = 0, 6, ..., 24, two pitches together, five times.
                    if (i % 6 == 0) {
                        com.melberel.jjk.fx.Fx.sound(level, mid, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), 2.4f, 1.4f);
                        com.melberel.jjk.fx.Fx.sound(level, mid, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), 2.4f, 1.2f);
                    }
                    return true;
                });
                // The train comes - fast, a wedge of steel with lamps burning.
                RaidMoves.later(30, who, () -> {
                    // The delay of 30 equals the warning length, so the train starts as the
                    // flashing ends.
                    com.melberel.jjk.fx.Fx.sound(level, a, net.minecraft.sounds.SoundEvents.MINECART_RIDING, 3.0f, 0.5f);
                    com.melberel.jjk.fx.Fx.sound(level, mid, net.minecraft.sounds.SoundEvents.RAVAGER_ROAR, 2.0f, 1.6f);
                    // The set is shared by all 10 steps, so each entity is struck once by this
                    // train even if it stays inside the moving segment for several steps.
                    java.util.Set<Integer> hit = new java.util.HashSet<>();
                    com.melberel.jjk.util.Scheduler.repeat(10, i -> {
                        // The head moves a tenth of the track per step and the tail trails by up
                        // to 0.4. The segment covers 0 to 0.1 at i = 0, 0.2 to 0.6 at i = 5, and
                        // 0.6 to 1.0 at i = 9. The max holds the tail at a for i = 0 to 3.
                        net.minecraft.world.phys.Vec3 head = a.lerp(b, (i + 1) / 10.0);
                        net.minecraft.world.phys.Vec3 tail = a.lerp(b, Math.max(0, (i - 3) / 10.0));
                        com.melberel.jjk.fx.Fx.beam(level, tail.add(0, 1.2, 0),
                            head.add(0, 1.2, 0), STEEL, 1.6f, 4);
                        com.melberel.jjk.fx.Fx.streaks(level, tail.add(0, 1, 0),
                            head.add(0, 1, 0), 0xFFFFFF, 10);
                        com.melberel.jjk.fx.Fx.glow(level, head.add(0, 1.4, 0), LAMP, 2.5f, 4);
                        com.melberel.jjk.fx.Fx.spawn(level, ParticleTypes.CLOUD,
                            head.add(0, 0.5, 0), 10, 1.2, 0.08);
                        for (LivingEntity e : com.melberel.jjk.util.Aim.along(level,
                                tail.add(0, 1, 0), head.add(0, 1, 0), 1.6, who)) {
                            // A CursedSpirit caster skips entities it counts as friends; any other
                            // caster hits everything Aim.along returns.
                            if (who instanceof com.melberel.jjk.entity.curse.CursedSpirit cs
                                && cs.isFriend(e)) continue;
                            if (!hit.add(e.getId())) continue;
                            RaidMoves.hurt(who, e, dmg);
                            // The knockback runs along side, the track direction from a towards b,
                            // with a lift of 0.7.
                            RaidMoves.move(e, side.scale(2.2).add(0, 0.7, 0));
                            com.melberel.jjk.fx.Fx.impact(level,
                                e.position().add(0, 1, 0), side, STEEL, 1.6f);
                        }
                        return true;
                    });
                });
            }));
    }
}
