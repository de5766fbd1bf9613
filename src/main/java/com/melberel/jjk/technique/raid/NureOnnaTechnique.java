/*
 * Defines four targeted moves. Each first resolves a target in range and returns without effect if
 * there is none. Constrict and Water Blast hand the work to RaidMoves.grab and RaidMoves.cone.
 * Hair Lash and Rising Tide build their own timelines with Scheduler.repeat: the hair reaches out
 * over several steps before it hits and reels the target in, and the tide wall advances step by
 * step while tracking whom it has already struck.
 */
package com.melberel.jjk.technique.raid;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Scheduler;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Nure-Onna — the serpent-woman of the shore: coils that crush, hair that
 * reels in, and water — a blast, then the tide itself.
 */
public class NureOnnaTechnique extends CursedTechnique {
    /**
     * SCALE and WATER are the technique's two colours. WATER also tints the Water Blast cone, and
     * HAIR tints the dark hair strands.
     */
    public static final int SCALE = 0x2E4A3A;
    public static final int WATER = 0x3A6AFF;
    public static final int HAIR = 0x10141A;

    public NureOnnaTechnique() {
        super("wet_shore", "Wet Shore");
        description("The serpent-woman of the shore: coils that crush, hair that reels in, "
                + "and water - a blast, then the tide itself.");
        colors(SCALE, WATER);
        weight(0);

        // ---------------------------------------------------------------
        // Constrict — NURE-ONNA coiling round the target
        // ---------------------------------------------------------------
        addMove(Move.tap("constrict", "Constrict")
                .desc("Coil round the target and hold it in front of you, squeezing every "
                        + "half second - it can do nothing until you let go")
                .unlock(Grade.GRADE_4).cost(25).cooldownSeconds(8).needsTarget(10).damage(4, "/0.5 s")
                .anim("cp_rika_grab").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity t = ctx.target(10);
                    if (t == null) {
                        return;
                    }
                    // The whole hold is delegated to grab, which receives a quarter of base as its
                    // damage value and dripping water as its particle.
                    RaidMoves.grab(ctx.caster(), t, 10, 50, RaidMoves.base(ctx) * 0.25f,
                            ParticleTypes.DRIPPING_WATER);
                }));

        // ---------------------------------------------------------------
        // Water Blast — NURE-ONNA spitting the shore out at a crowd
        // ---------------------------------------------------------------
        addMove(Move.tap("water_blast", "Water Blast")
                .desc("Drive back a crowd with a blast of shore water from the mouth")
                .unlock(Grade.GRADE_4).cost(20).cooldownSeconds(10).needsTarget(12).damage(16, "x4")
                .anim("palm_push").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity t = ctx.target(12);
                    if (t == null) {
                        return;
                    }
                    RaidMoves.clip(ctx, "special2");
                    // cone receives base×1.3, a null slot, and a Slowness instance of 60 ticks at
                    // amplifier 1, which is level II.
                    RaidMoves.cone(ctx.caster(), t, 13, 16, RaidMoves.base(ctx) * 1.3f, WATER,
                            ParticleTypes.SPLASH, SoundEvents.DROWNED_SHOOT,
                            null,
                            new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
                }));

        // ---------------------------------------------------------------
        // Hair Lash — NURE-ONNA's hair whipping out and reeling in
        // ---------------------------------------------------------------
        addMove(Move.tap("hair_lash", "Hair Lash")
                .desc("Whip the long wet hair out at the target and reel it in to your coils")
                .unlock(Grade.GRADE_4).cost(20).cooldownSeconds(9).needsTarget(16).damage(10)
                .anim("throw").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(16);
                    if (t == null) {
                        return;
                    }
                    RaidMoves.clip(ctx, "attack");
                    ServerLevel level = ctx.level();
                    float dmg = RaidMoves.base(ctx) * 0.8f;
                    ctx.sound(SoundEvents.FISHING_BOBBER_THROW, 1.6f, 0.5f);

                    // the strands themselves - dark, whipping out to the target
                    // and then reeling it back
                    Scheduler.repeat(14, i -> {
                        // Each of the 14 steps re-reads both positions, so the strands follow
                        // moving entities. The callback returns false once either entity is dead.
                        if (!c.isAlive() || !t.isAlive()) {
                            return false;
                        }
                        Vec3 head = c.position().add(0, c.getBbHeight() * 0.85, 0);
                        Vec3 to = t.position().add(0, t.getBbHeight() * 0.6, 0);
                        // The tip grows by a fifth of the span per step: i = 0 reaches 20%, i = 4
                        // reaches the target. From then on the strands cover the full distance.
                        Vec3 tip = head.lerp(to, Math.min(1.0, (i + 1) / 5.0));
                        // Two lines are drawn over the same span, a thick dark one and a thin
                        // lighter one, giving a layered strand.
                        Fx.line(level, Fx.dust(HAIR, 0.9f), head, tip, 4, 0);
                        Fx.line(level, Fx.dust(0x2A3A44, 0.5f), head, tip, 2, 0);

                        // The hit lands at i = 5, one step after the tip first reaches the target.
                        if (i == 5) {
                            RaidMoves.hurt(c, t, dmg);
                            Fx.spawn(level, ParticleTypes.SPLASH, to, 16, 0.4, 0.1);
                            Fx.sound(level, to, SoundEvents.SLIME_SQUISH, 1.6f, 0.6f);
                        }
                        // Reeling runs on steps 6 to 13. The pull aims at the caster's head
                        // position, flattened to the horizontal.
                        if (i > 5) {
                            // reel the target in toward the caster
                            Vec3 in = head.subtract(t.position()).multiply(1, 0, 1);
                            // The pull stops once the target is within 3 blocks horizontally
                            // (squared length 9), so it ends up beside the caster rather than
                            // inside it. Each pull is 0.9 horizontal with a 0.12 lift.
                            if (in.lengthSqr() > 9) {
                                RaidMoves.move(t, in.normalize().scale(0.9).add(0, 0.12, 0));
                            }
                        }
                        return true;
                    });
                }));

        // ---------------------------------------------------------------
        // Rising Tide — NURE-ONNA raising the whole shore at once
        // ---------------------------------------------------------------
        addMove(Move.tap("rising_tide", "Rising Tide")
                .desc("Raise the tide from the shore: a curling wall of water rolls out in front, "
                        + "sweeping everything in its path back and down")
                .unlock(Grade.GRADE_3).cost(35).cooldownSeconds(15).needsTarget(16).damage(15)
                .anim("arms_spread").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(16);
                    if (t == null) {
                        return;
                    }
                    RaidMoves.clip(ctx, "roar");
                    ServerLevel level = ctx.level();
                    float dmg = RaidMoves.base(ctx) * 1.1f;
                    // f is the horizontal direction to the target, taken once at cast. start sits
                    // 2 blocks in front of the caster. Both stay fixed even if the caster turns or
                    // the target moves.
                    Vec3 f = RaidMoves.flat(t.position().subtract(c.position()), c);
                    Vec3 start = c.position().add(f.scale(2));
                    ctx.sound(SoundEvents.ELDER_GUARDIAN_CURSE, 1.6f, 0.6f);

                    // The wall appears 10 steps after the roar. The SetPiece call sends only the
                    // visual; damage comes from the repeat below.
                    RaidMoves.later(10, c, () -> {
                        SetPiece.send(level, SetPiece.TIDAL_WALL, start.add(0, 0.1, 0), f, 10, -1, 16, 40);
                        Fx.sound(level, start, SoundEvents.GENERIC_SPLASH, 3.0f, 0.5f);

                        // Holds the ids of entities already struck. add returns false for a
                        // repeat, so each foe is hurt, slowed and knocked back only once, however
                        // many steps the front overlaps it.
                        Set<Integer> hit = new HashSet<>();
                        // the wall itself advances - it reaches out, it does not
                        // appear in front of you at full width
                        Scheduler.repeat(30, i -> {
                            // The front advances 16/30 of a block per step, so i = 15 is 8 blocks
                            // out and i = 29 is about 15.5. i * 16 is an int, but dividing by 30.0
                            // keeps the fraction.
                            Vec3 front = start.add(f.scale(i * 16 / 30.0));
                            Fx.spawn(level, ParticleTypes.SPLASH, front.add(0, 1, 0), 24, 4, 0.2);
                            for (LivingEntity e : RaidMoves.foes(c, front, 5.5)) {
                                if (!hit.add(e.getId())) {
                                    continue;
                                }
                                RaidMoves.hurt(c, e, dmg);
                                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
                                // Knockback is 1.4 along f, away from the caster, with 0.4 upward.
                                // The foe's fire is then put out.
                                RaidMoves.move(e, f.scale(1.4).add(0, 0.4, 0));
                                e.clearFire();
                            }
                            return true;
                        });
                    });
                }));
    }
}
