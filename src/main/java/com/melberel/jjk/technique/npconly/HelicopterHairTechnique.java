/*
 * Gives its user a gliding passive and two rotor moves, all run through scheduled tick callbacks.
 * Each tick the passive caps the fall speed while airborne. Rotor Dive launches the caster upward,
 * then nine ticks later hands off to swoop, which steers the caster at the target each tick and
 * runs a hit callback on the first entity it reaches. Rotor Blades schedules two damage sweeps
 * around the caster. Each velocity change on a player sets needsSync.
 */
package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Scheduler;

import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Helicopter Hair: a rotor fused to the crown of the head - fly on it, and cut with its blades.
 *
 * The passive caps falling speed to a glide and cancels fall damage; Rotor Dive lifts off and swoops
 * onto the target; Rotor Blades sweeps everything close around the caster twice.
 */
public class HelicopterHairTechnique extends CursedTechnique {

    public static final int STEEL = 0xB8BCC4;
    public static final int CE = 0x5DB4F0;

    public HelicopterHairTechnique() {
        super("helicopter_hair", "Helicopter Hair");
        description("A rotor fused to the crown of the head: fly on it, and cut with its blades.");
        colors(STEEL, CE);
        weight(1);

        passive(Passive.of("Rotor Lift", "The rotor slows every fall to a glide - no fall damage.")
                .tick((user, d) -> {
                    // Only acts while falling faster than 0.3 per tick in open air: a y speed of
                    // -0.8 is capped, while -0.2, ground and water are left alone.
                    if (user.onGround() || user.isInWater() || user.getDeltaMovement().y() > -0.3) return;
                    // Keeps horizontal motion and replaces the vertical part with a fixed -0.3, so
                    // the glide rate is constant.
                    user.setDeltaMovement(user.getDeltaMovement().multiply(1, 0, 1).add(0, -0.3, 0));
                    // Clearing fall distance on every capped tick is what cancels fall damage on
                    // landing.
                    user.resetFallDistance();
                    if (user instanceof ServerPlayer sp) sp.needsSync = true;
                    // Particles only every fourth tick.
                    if (user.tickCount % 4 == 0)
                        Fx.ring((ServerLevel) user.level(), ParticleTypes.CLOUD,
                                user.position().add(0, user.getBbHeight() + 0.3, 0), Fx.UP, 1.2, 8, 0.05f);
                }));

        addMove(Move.tap("rotor_dive", "Rotor Dive").desc("Lift off on the rotor and drop on your target from above")
                .unlock(Grade.GRADE_4).cost(16).cooldownSeconds(6).damage(9).anim("heavy_punch").needsTarget(20)
                .onCast(ctx -> {
                    LivingEntity t = ctx.target(20);
                    if (t == null) return;
                    LivingEntity c = ctx.caster();
                    // Keeps 30% of horizontal speed and replaces vertical speed with 1.15 upward.
                    c.setDeltaMovement(c.getDeltaMovement().multiply(0.3, 0, 0.3).add(0, 1.15, 0));
                    if (c instanceof ServerPlayer sp) sp.needsSync = true;
                    ctx.sound(SoundEvents.ELYTRA_FLYING, 0.9F, 1.8F);
                    Fx.ring(ctx.level(), ParticleTypes.CLOUD, c.position(), Fx.UP, 1.6, 18, 0.15f);
                    // The nine-tick delay lets the lift carry the caster up before the swoop,
                    // which then flies at 1.5 per tick for up to 16 ticks.
                    Scheduler.later(9, () -> swoop(ctx, t, 1.5, 16, ParticleTypes.CLOUD, hit -> {
                        ctx.damage(hit, 9);
                        // Knockback uses the caster's position at the moment of contact, not at
                        // cast time.
                        ctx.knockFrom(hit, c.position(), 0.9, 0.25);
                        Fx.impact(ctx.level(), hit.position().add(0, 1, 0), CE, 1.2F);
                        Fx.slash(ctx.level(), hit.position().add(0, 1.2, 0), c.getLookAngle(), 0, STEEL, 2.2F, 6);
                        ctx.soundAt(hit.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1.1F, 0.8F);
                    }));
                }));

        addMove(Move.tap("rotor_blades", "Rotor Blades").desc("The spinning blades grow long and cut everything close round you")
                .unlock(Grade.GRADE_3).cost(22).cooldownSeconds(8).damage(8, "x2").anim("sweep")
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    ctx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.3F, 0.6F);
                    for (int i = 0; i < 2; i++) {
                        final int pass = i;
                        // The passes fire at ticks 1 and 7 after the cast.
                        Scheduler.later(1 + i * 6, () -> {
                            if (!c.isAlive()) return;
                            Vec3 at = c.position().add(0, c.getBbHeight() * 0.8, 0);
                            // four blade streaks in a spinning cross
                            for (int k = 0; k < 4; k++) {
                                // Streaks sit 90 degrees apart, and the second pass turns them 45
                                // degrees: 0/90/180/270, then 45/135/225/315.
                                double a = Math.PI / 2 * k + pass * Math.PI / 4;
                                Fx.slash(ctx.level(), at, new Vec3(Math.cos(a), 0, Math.sin(a)), 90, STEEL, 2.4F, 5);
                            }
                            Fx.ring(ctx.level(), Fx.dust(CE, 0.9F), at, Fx.UP, 3.6, 28, 0.05f);
                            // Each pass picks its targets again, so anyone inside 3.8 blocks both
                            // times takes 8 damage twice; the caster is skipped.
                            for (LivingEntity t : ctx.around(at, 3.8)) {
                                if (t == c) continue;
                                ctx.damage(t, 8);
                                ctx.knockFrom(t, c.position(), 0.8, 0.15);
                            }
                            ctx.soundAt(at, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.8F + pass * 0.2F);
                        });
                    }
                }));
    }

    /**
     * Steers the caster toward t's mid-body at a fixed speed each tick until contact, death of
     * either entity, or the tick budget runs out.
     */
    static void swoop(MoveContext ctx, LivingEntity t, double speed, int ticks, ParticleOptions trail,
                      Consumer<LivingEntity> hit) {
        LivingEntity c = ctx.caster();
        // Returning false ends the repeat early; true keeps it going.
        Scheduler.repeat(ticks, i -> {
            if (!c.isAlive() || !t.isAlive()) return false;
            Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0)
                    .subtract(c.position().add(0, c.getBbHeight() * 0.5, 0));
            // Very near the target the direction is undefined, so the caster stops instead of
            // normalizing a near-zero vector.
            Vec3 v = to.lengthSqr() < 1.0E-4 ? Vec3.ZERO : to.normalize().scale(speed);
            c.setDeltaMovement(v);
            c.resetFallDistance();
            c.lookAt(EntityAnchorArgument.Anchor.EYES, t.getEyePosition());
            if (c instanceof ServerPlayer sp) sp.needsSync = true;
            // Trail runs from the caster back along twice its velocity.
            Fx.line(ctx.level(), trail, c.position().add(0, c.getBbHeight() * 0.6, 0),
                    c.position().add(0, c.getBbHeight() * 0.6, 0).subtract(v.scale(2.0)), 3, 0.02f);
            // The first entity in range, not necessarily t, gets the hit once; the caster is then
            // braked to 20% speed and the swoop ends.
            for (LivingEntity o : ctx.around(c.position().add(0, c.getBbHeight() * 0.5, 0), 2.0)) {
                if (o == c) continue;
                hit.accept(o);
                c.setDeltaMovement(c.getDeltaMovement().scale(0.2));
                return false;
            }
            return true;
        });
    }
}
