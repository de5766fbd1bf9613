/*
 * Registers a technique that makes the holder take more damage and gives two tap moves, all set up
 * in the constructor. Jet Ram finds a target within 24, plays booster sound and flame, then hands
 * the charge to HelicopterHairTechnique.swoop, whose callback damages and knocks back the entity
 * it hits. Afterburner hurts, ignites and pushes every entity near the caster, then launches the
 * caster clear and trails flame behind it through Scheduler.repeat.
 */
package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.Passive;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Airplane Hair — hair into a jet with fiery boosters. 2 moves. */
public class AirplaneHairTechnique extends CursedTechnique {
    /**
     * Packed RGB colours: both go to colors(), and FLAME also tints the Jet Ram impact.
     */
    public static final int FLAME = 0xFF8A2A, CE = 0x5DB4F0;

    public AirplaneHairTechnique() {
        super("airplane_hair", "Airplane Hair");
        description("Hair turned into a jet with fiery boosters: fly, and ram at a speed that goes through walls.");
        colors(FLAME, CE);
        weight(1);

        // The hook returns the incoming damage times 1.15, so a 10-point hit becomes 11.5.
        passive(Passive.of("Thin Guard", "Your cursed energy is all in the hair: you take 15% more damage.")
                .onHurt((v, s, src, d) -> d * 1.15f));

        addMove(Move.tap("jet_ram", "Jet Ram")
                .desc("Boosters roar: rocket head-first into your target and send it flying")
                .unlock(Grade.GRADE_4).cost(18).cooldownSeconds(6).damage(12).anim("heavy_punch").needsTarget(24)
                .onCast(ctx -> {
                    // Uses the same 24-block range as needsTarget(24) and does nothing if no
                    // target is found.
                    LivingEntity t = ctx.target(24); if (t == null) return;
                    LivingEntity c = ctx.caster();
                    ctx.sound(SoundEvents.FIRECHARGE_USE, 1.2f, 0.6f);
                    ctx.sound(SoundEvents.ELYTRA_FLYING, 1.0f, 1.4f);
                    // The cone starts at 80% of the caster's height and points along the reversed
                    // look vector, so the flame blows out behind.
                    Fx.cone(ctx.level(), ParticleTypes.FLAME, c.position().add(0, c.getBbHeight() * 0.8, 0),
                            c.getLookAngle().scale(-1), 0.35f, 24, 0.3f);
                    HelicopterHairTechnique.swoop(ctx, t, 1.8, 14, ParticleTypes.FLAME, hit -> {
                        ctx.damage(hit, 12);
                        // Horizontal vector from caster to victim, with the y part zeroed.
                        Vec3 dir = hit.position().subtract(c.position()).multiply(1, 0, 1);
                        // hit minus dir works out to the caster's x and z at the victim's height,
                        // so the push runs along dir and stays level before the 0.35 lift.
                        ctx.knockFrom(hit, hit.position().subtract(dir), 2.0, 0.35);
                        Fx.impact(ctx.level(), hit.position().add(0, 1, 0), dir, FLAME, 1.6f);
                        Fx.burst(ctx.level(), ParticleTypes.FLAME, hit.position().add(0, 1, 0), 18, 0.2f);
                        ctx.soundAt(hit.position(), SoundEvents.GENERIC_EXPLODE, 0.8f, 1.3f);
                    });
                }));

        addMove(Move.tap("afterburner", "Afterburner")
                .desc("A burst of booster fire close round you as you shoot clear")
                .unlock(Grade.GRADE_3).cost(20).cooldownSeconds(9).damage(6).anim("blink")
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    Vec3 at = c.position().add(0, 1, 0);
                    Fx.sphere(ctx.level(), ParticleTypes.FLAME, at, 2.5, 60, 0.12f);
                    Fx.ring(ctx.level(), ParticleTypes.LARGE_SMOKE, c.position().add(0, 0.2, 0), Fx.UP, 3.0, 24, 0.08f);
                    ctx.sound(SoundEvents.FIRECHARGE_USE, 1.3f, 0.8f);
                    for (LivingEntity t : ctx.around(at, 3.2)) {
                        // around() can return the caster, so it is skipped here.
                        if (t == c) continue;
                        ctx.damage(t, 6);
                        t.igniteForSeconds(3);
                        ctx.knockFrom(t, c.position(), 0.7, 0.2);
                    }
                    LivingEntity foe = ctx.target(8);
                    // Flees from the target within 8 if there is one; otherwise goes backward from
                    // the look direction, flattened.
                    Vec3 away = foe != null ? c.position().subtract(foe.position()).multiply(1, 0, 1)
                            : c.getLookAngle().multiply(-1, 0, -1);
                    // A near-zero vector cannot be normalized, as when the foe stands straight
                    // above, so it falls back to +x.
                    away = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
                    // Facing away along +z, for example, gives a velocity of (0, 0.7, 1.5).
                    c.setDeltaMovement(away.scale(1.5).add(0, 0.7, 0));
                    c.resetFallDistance();
                    if (c instanceof net.minecraft.server.level.ServerPlayer sp) sp.needsSync = true;
                    // The callback returns false to stop early once the caster is dead. Each run
                    // draws flame from booster height backward along twice the current velocity.
                    com.melberel.jjk.util.Scheduler.repeat(10, i -> {
                        if (!c.isAlive()) return false;
                        Fx.line(ctx.level(), ParticleTypes.FLAME,
                                c.position().add(0, c.getBbHeight() * 0.8, 0),
                                c.position().add(0, c.getBbHeight() * 0.8, 0)
                                        .subtract(c.getDeltaMovement().scale(2)), 3, 0.02f);
                        return true;
                    });
                }));
    }
}
