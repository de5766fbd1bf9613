/*
 * Defines three moves. Night Swoop hands everything to RaidMoves.dash. Passing Gale waits 10
 * steps, then slams around the caster. Blackened Bite waits 9 steps and re-checks the target; if
 * the check passes, it draws closing rows of teeth and applies damage plus three status effects.
 * Damage is RaidMoves.base(ctx) scaled per move and computed at cast time.
 */
package com.melberel.jjk.technique.raid;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Okubi — the great face in the night sky. It sweeps down out of the dark,
 * knocks people flat, and bites with blackened teeth.
 */
public class OkubiTechnique extends CursedTechnique {
    /**
     * FACE and NIGHT are the technique's colours. NIGHT also tints the Gale slam, and FACE tints
     * the bite impact.
     */
    public static final int FACE = 0xF0E8E0;
    public static final int NIGHT = 0x141018;

    public OkubiTechnique() {
        super("night_sky_face", "Night Sky Face");
        description("The great face in the night sky: it sweeps down out of the dark, "
                + "knocks people flat, and bites with blackened teeth.");
        colors(FACE, NIGHT);
        weight(0);

        // ---------------------------------------------------------------
        // Night Swoop — OKUBI out of the dark
        // ---------------------------------------------------------------
        addMove(Move.tap("night_swoop", "Night Swoop")
                .desc("Sweep down out of the dark straight through the target")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(8).needsTarget(20).damage(32)
                .anim("blink").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity t = ctx.target(20);
                    if (t == null) {
                        return;
                    }
                    // The dash gets base×1.6 damage, squid ink particles, and null where other
                    // moves pass a per-hit callback.
                    RaidMoves.dash(ctx.caster(), t, 1.8, 9, RaidMoves.base(ctx) * 1.6f, 3.0,
                            ParticleTypes.SQUID_INK, SoundEvents.PHANTOM_SWOOP, null);
                }));

        // ---------------------------------------------------------------
        // Passing Gale — a rush of wind, knocking the crowd flat
        // ---------------------------------------------------------------
        addMove(Move.tap("passing_gale", "Passing Gale")
                .desc("Rush low over the ground: the wind of your passing knocks everyone near flat")
                .unlock(Grade.GRADE_4).cost(25).cooldownSeconds(10).needsTarget(8).damage(22)
                .anim("arms_spread").releaseDelay(-1)
                .onCast(ctx -> {
                    // No target is read in this lambda. The slam fires 10 steps later, centred on
                    // the caster's position at that time, with radius 7 and base×1.1 damage.
                    LivingEntity c = ctx.caster();
                    RaidMoves.clip(ctx, "special2");
                    float dmg = RaidMoves.base(ctx) * 1.1f;
                    RaidMoves.later(10, c, () ->
                            RaidMoves.slam(c, c.position(), 7.0, dmg, 0.4, NIGHT, SoundEvents.PHANTOM_FLAP));
                }));

        // ---------------------------------------------------------------
        // Blackened Bite — bringing the open mouth down through it
        // ---------------------------------------------------------------
        addMove(Move.tap("blackened_bite", "Blackened Bite")
                .desc("Close the great blackened teeth on the target: the bite withers, and darkness "
                        + "follows the one who was bitten")
                .unlock(Grade.GRADE_3).cost(30).cooldownSeconds(11).needsTarget(6).damage(28)
                .anim("heavy_punch").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(6);
                    if (t == null) {
                        return;
                    }
                    RaidMoves.clip(ctx, "attack");
                    ServerLevel level = ctx.level();
                    float dmg = RaidMoves.base(ctx) * 1.4f;
                    ctx.sound(SoundEvents.PHANTOM_BITE, 2.0f, 0.5f);

                    // The bite lands 9 steps after the cast sound.
                    RaidMoves.later(9, c, () -> {
                        // If the target has died or moved more than 8 blocks away by then, the
                        // bite is dropped entirely, with no damage and no effects.
                        if (!t.isAlive() || t.distanceTo(c) > 8) {
                            return;
                        }
                        // teeth - a wall of them, closing
                        Vec3 at = t.position().add(0, t.getBbHeight() * 0.6, 0);
                        Vec3 f = RaidMoves.flat(at.subtract(c.position()), c);
                        // side is f turned 90° in the horizontal plane; for example, f = (1,0,0)
                        // gives side = (0,0,1). This lines the teeth up across the direction of
                        // the bite.
                        Vec3 side = new Vec3(-f.z, 0, f.x);
                        // k from -3 to 3 gives seven columns 0.3 apart, 1.8 wide. Each column has
                        // an upper tooth 0.6 above drifting down and a lower tooth 0.6 below
                        // drifting up, so the two rows close on each other.
                        for (int k = -3; k <= 3; k++) {
                            Fx.one(level, Fx.dust(0x0A050E, 1.6f), at.add(side.scale(k * 0.3)).add(0, 0.6, 0),
                                    new Vec3(0, -0.12, 0));
                            Fx.one(level, Fx.dust(0x0A050E, 1.6f), at.add(side.scale(k * 0.3)).add(0, -0.6, 0),
                                    new Vec3(0, 0.12, 0));
                        }
                        Fx.spawn(level, ParticleTypes.SQUID_INK, at, 24, 0.5, 0.08);
                        Fx.impact(level, at, f, FACE, 1.4f);
                        RaidMoves.hurt(c, t, dmg);
                        // withered, darkened and blinded
                        t.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1));
                        t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0));
                        t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
                    });
                }));
    }
}
