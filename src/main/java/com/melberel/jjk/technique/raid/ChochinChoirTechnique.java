/*
 * Defines a technique with three tap moves, each built by a Move builder chain that sets grade,
 * cost, cooldown, target range and damage label, then an onCast callback. Every callback scales
 * RaidMoves.base(ctx) by its own factor. Lantern Spit fires at once. Laughing Chorus plays a clip
 * and acts after a RaidMoves.later delay. Moth to the Flame runs a 40-step Scheduler.repeat loop
 * that pulls foes in every step and ends with a burst at step 39.
 */
package com.melberel.jjk.technique.raid;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Chōchin Choir (lanterns and oni masks) — fire spitting, fear, and a crowding pull. */
public class ChochinChoirTechnique extends CursedTechnique {
    /**
     * These two colours are passed to colors() and reused in the move effects below.
     */
    public static final int GLOW = 0xFFB04A, FIRE = 0xFF5A1A;

    public ChochinChoirTechnique() {
        super("lantern_chorus", "Lantern Chorus");
        description("A string of laughing paper lanterns: they spit fire, sing their listeners senseless, and lure them in like moths.");
        colors(GLOW, FIRE);
        weight(0);

        // Lantern Spit — four fire shots, each marked before it lands.
        addMove(Move.tap("lantern_spit", "Lantern Spit")
                .desc("Each lantern spits a gob of fire at the target's feet - four burning blasts, each marked a moment before it lands")
                .unlock(Grade.GRADE_4).cost(25).cooldownSeconds(8).needsTarget(22)
                .damage(14, "x4").anim("point").releaseDelay(-1)
                .onCast(ctx -> {
                    // The 22 lookup range matches needsTarget(22); with no target the cast returns
                    // without any effect.
                    LivingEntity t = ctx.target(22); if (t == null) return;
                    // The 4 matches the "x4" damage label, and each shot deals 1.2 times the base
                    // damage.
                    RaidMoves.volley(ctx.caster(), t, 4, 6, 2.8, RaidMoves.base(ctx) * 1.2f, true,
                            GLOW, ParticleTypes.FLAME, SoundEvents.BLAZE_SHOOT); }));

        // Laughing Chorus — chōchin masks: a fear pulse that staggers the crowd and slows them.
        addMove(Move.tap("laughing_chorus", "Laughing Chorus")
                .desc("Every mouth laughs at once: a chorus that leaves everyone near reeling and slowed")
                .unlock(Grade.GRADE_4).cost(20).cooldownSeconds(11).needsTarget(12)
                .damage(10).anim("arms_spread").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    RaidMoves.clip(ctx, "special2"); // chorus wind-up
                    // Damage is fixed at cast time and captured by the delayed closure.
                    float dmg = RaidMoves.base(ctx) * 0.8f;
                    RaidMoves.later(10, c, () -> {
                        // c.position() is read when the delayed task runs, so the slam centres on
                        // where the caster is at that moment, not where it cast.
                        RaidMoves.slam(c, c.position(), 9, dmg, 0.1, GLOW, SoundEvents.GHAST_SCREAM);
                        RaidMoves.effects(c, c.position(), 9,
                                new MobEffectInstance(MobEffects.NAUSEA, 120, 0),
                                new MobEffectInstance(MobEffects.SLOWNESS, 80, 1)); });
                }));

        // Moth to the Flame — a crowd gather, then a lantern-burst knockback.
        addMove(Move.tap("moth_light", "Moth to the Flame")
                .desc("The lanterns glow warm and sweet: everything near is drawn in like moths for two seconds - then a ring of lantern fire bursts out")
                .unlock(Grade.GRADE_3).cost(30).cooldownSeconds(14).needsTarget(14)
                .damage(16).anim("raise_hand").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    RaidMoves.clip(ctx, "roar"); // chorus
                    ServerLevel level = ctx.level();
                    float dmg = RaidMoves.base(ctx) * 1.3f;
                    ctx.sound(SoundEvents.BEACON_ACTIVATE, 1.6f, 0.7f);
                    // Returning false here is how the loop reacts to a dead caster, so no pull or
                    // burst happens after death; the burst needs the count to reach 39.
                    Scheduler.repeat(40, t -> {
                        if (!c.isAlive()) return false;
                        // The core sits at 55% of the caster's height and is recomputed each step,
                        // so it follows the caster.
                        Vec3 core = c.position().add(0, c.getBbHeight() * 0.55, 0);
                        // Both function: gather newcomers (server vel) while everyone flies at the core (visual).
                        if (t % 4 == 0) {
                            // This runs on every fourth step, and the size argument grows with t:
                            // 3.5 at t=0 up to 4.94 at t=36.
                            Fx.glow(level, core, GLOW, 3.5f + t * 0.04f, 8);
                            Fx.gather(level, core, GLOW, 12, 10, 8);
                        }
                        for (LivingEntity e : RaidMoves.foes(c, c.position(), 14)) {
                            // The vector points from the foe to the caster with y zeroed, so the
                            // pull is horizontal only.
                            Vec3 in = c.position().subtract(e.position()).multiply(1, 0, 1);
                            // Foes within 2 blocks horizontally (lengthSqr below 4) are left
                            // alone; this keeps them from piling onto the caster and avoids
                            // normalising a near-zero vector.
                            if (in.lengthSqr() < 4) continue;
                            in = in.normalize().scale(0.11);
                            // The pull adds to the existing velocity each step: a foe 10 blocks
                            // east gets (-0.11, 0.01, 0) on top of its motion, and this builds up
                            // over the loop.
                            RaidMoves.move(e, e.getDeltaMovement().add(in.x, 0.01, in.z)); }
                        // The burst fires once, on the final step of the 40-step loop.
                        if (t == 39) {
                            // the burst: a dark shell racing out + fire blast
                            Fx.shockwave(level, c.position().add(0, 0.2, 0), Fx.UP, 0x0A050E, 6.2, 18);
                            Fx.shockwave(level, c.position().add(0, 0.25, 0), Fx.UP, FIRE, 6.0, 16); // lantern fire
                            Fx.ring(level, ParticleTypes.FLAME, c.position().add(0, 0.6, 0), Fx.UP, 4.5, 60, 0.15f);
                            Fx.flash(level, core, GLOW, 4f, 6);
                            Fx.sound(level, c.position(), SoundEvents.FIRECHARGE_USE, 2.4f, 0.5f);
                            Fx.sound(level, c.position(), SoundEvents.GHAST_SHOOT, 2.0f, 0.6f);
                            // The burst radius of 6.5 is smaller than the 14-block pull, so only
                            // foes drawn close are hurt and set burning for 5 seconds.
                            for (LivingEntity e : RaidMoves.foes(c, c.position(), 6.5)) {
                                RaidMoves.hurt(c, e, dmg); e.igniteForSeconds(5);
                                Vec3 out = e.position().subtract(c.position()).multiply(1, 0, 1);
                                // A foe standing on the caster's position gets no horizontal
                                // direction, which avoids normalising a zero vector.
                                out = out.lengthSqr() < 1e-4 ? Vec3.ZERO : out.normalize();
                                // The knockback is 1.1 horizontally plus 0.45 up; it replaces the
                                // foe's velocity rather than adding to it.
                                RaidMoves.move(e, out.scale(1.1).add(0, 0.45, 0)); } }
                        // Returning true keeps the loop running while the caster lives.
                        return true; });
                }));
    }
}
