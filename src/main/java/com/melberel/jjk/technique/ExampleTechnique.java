package com.melberel.jjk.technique;

import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Stun;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Gravity — an example technique built from the move builders: a tap, a
 * charged move, a projectile, a toggle and a domain.
 */
public class ExampleTechnique extends CursedTechnique {

    /** The technique's main colour. */
    private static final int VIOLET = 0x8A5CFF;

    /**
     * The id "example" and the display name "Gravity" go to the CursedTechnique constructor; every
     * move and the domain below are registered onto this instance.
     */
    public ExampleTechnique() {
        super("example", "Gravity");
        description("Make things heavy. Very heavy.");
        colors(VIOLET, 0xFFFFFF);

        weight(8);
        flightFrom(Grade.GRADE_2);

        // --- STRIKE ---------------------------------------------------------
        // A Tap is press, hit, done.
        addMove(Move.tap("press", "Press")
                .desc("Crush whatever you're looking at into the ground")
                .unlock(Grade.GRADE_4)
                .cost(25f).cooldownSeconds(3f)
                .anim("point")
                .onCast(ctx -> {
                    // Nothing is cast on a miss: with no target within 16 blocks the tap does
                    // nothing beyond what the builder already handles.
                    LivingEntity target = ctx.target(16);
                    if (target == null) return;
                    ctx.damage(target, 6f);
                    // A downward push of 1.5 blocks per tick drives the target into the ground
                    // after the 6 damage lands.
                    Aim.push(target, new Vec3(0, -1.5, 0));   // gravity does the rest
                    // The ring sits 0.1 above the feet so it is not hidden inside the floor.
                    Fx.ring(ctx.level(), Fx.dust(VIOLET, 1.5f), target.position().add(0, .1, 0), new Vec3(0, 1, 0), 1.0, 24, .2f);
                    ctx.soundAt(target.position(), SoundEvents.ANVIL_LAND, 1f, .6f);
                }));

        // --- CHARGE ---------------------------------------------------------
        // A Charge is held before it is released; ctx.charge() scales the cast
        // with how long the hold lasted.
        addMove(Move.charge("collapse", "Collapse")
                .desc("Hold, then release to cave the ground in around where you're looking")
                .unlock(Grade.GRADE_3)
                .cost(60f).cooldownSeconds(10f)
                .charge(10, 40)
                .chargeAnim("slam_charge").anim("ground_slam")
                // Cursed energy streaming off the hand while the hold is building.
                .whileCharging(ctx -> Fx.spawn(ctx.level(), Fx.dust(VIOLET, 1.0f),
                        ctx.hand(true), 2, .1, .02))
                .onCast(ctx -> {
                    Vec3 at = ctx.aimPoint(24);
                    // With charge() at 0 the radius is 3 times power, and with charge() at 1 it is
                    // 8 times power; at power 1 a half hold gives 5.5.
                    double radius = (3 + 5 * ctx.charge()) * ctx.power(); // bigger hold, bigger hole
                    // The crater is half as deep as it is wide, so a radius of 6 digs down 3.
                    Destruction.crater(ctx.level(), at, radius, radius * .5);
                    Destruction.debris(ctx.level(), at, radius, 12, .5, .8);
                    for (LivingEntity e : ctx.around(at, radius)) {
                        // Damage runs from 8 at no charge to 18 at a full charge, for everyone
                        // within the same radius as the crater.
                        ctx.damage(e, 8f + 10f * ctx.charge());
                        ctx.knockFrom(e, at, .8, .6);
                    }
                    // Anyone within 30 blocks feels the shake, whatever the crater's size.
                    Fx.shakeNear(ctx.level(), at, 30, 12);
                }));

        // --- PROJECTILE -----------------------------------------------------
        // Everything the orb does to a target is in its Behavior.
        addMove(Move.tap("weight", "Weight")
                .desc("An orb that pins whatever it touches in place")
                .unlock(Grade.GRADE_2)
                .cost(40f).cooldownSeconds(6f)
                .anim("palm_push")
                .onCast(ctx -> TechniqueProjectile.spawn(ctx.caster(),
                        TechniqueProjectile.Visual.ORB, VIOLET, .8f,
                        ctx.eye().add(ctx.look()), ctx.look().scale(1.8), 40, new TechniqueProjectile.Behavior() {
                            @Override
                            public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
                                Aim.technique(p.getOwner(), target, 6f);
                                Stun.apply(target, 40);                              // two seconds held fast
                                Fx.spawn(level, ParticleTypes.CRIT, target.position(), 20, .3, .2);
                                // Returning true reports the hit as handled, so one target gets
                                // both the stun and the burst.
                                return true;
                            }
                        })));

        // --- TOGGLE ---------------------------------------------------------
        // upkeep() is the cost drained while the toggle is on.
        addMove(Move.toggle("feather", "Featherweight")
                .desc("Make yourself light: fall slowly and jump higher")
                .unlock(Grade.GRADE_1)
                .cost(20f).upkeep(.3f)
                // Reapply short-lived effects rather than storing anything: once
                // the toggle stops, the effects wear off on their own.
                .whileActive(ctx -> {
                    // Five ticks is about the gap between whileActive calls, so the effect lapses
                    // right after the toggle stops.
                    ctx.caster().addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 5, 0, false, false));
                    // Amplifier 2 is Jump Boost III; both effects are hidden so they do not flood
                    // the screen with particles.
                    ctx.caster().addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 5, 2, false, false));
                }));

        // --- DOMAIN ---------------------------------------------------------
        // onTick is applied to everyone inside the domain.
        domain(DomainSpec.builder("gravity_well", "Gravity Well")
                .style(DomainStyle.ABYSS)
                .radius(36).seconds(15)
                .anim("domain_sign")
                .onTick((domain, owner, inside) -> {
                    // Slowness V for one second, renewed each tick, so it stops about a second
                    // after someone leaves.
                    for (LivingEntity e : inside)
                        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 4));
                }));
    }
}
