/*
 * Defines three moves. Mountain Charge chains a dash with a slam 16 steps later at wherever the
 * caster stopped. Rotting Venom is a single cone call carrying poison and wither. Seven Coils runs
 * a 32-step loop around the target's starting spot: it shrinks a ring, pulls foes toward the
 * middle each step, and on the last step crushes those near the middle. All damage derives from
 * RaidMoves.base(ctx), computed at cast time.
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

/**
 * Omukade — the centipede that coiled round a mountain: a charge that goes
 * through you, venom that rots, and coils that close.
 */
public class OmukadeTechnique extends CursedTechnique {
    /**
     * SHELL and VENOM are the technique's colours. SHELL also tints the charge slam and the coil
     * impact, VENOM tints the venom cone, and LEGS tints the innermost coil ring.
     */
    public static final int SHELL = 0xB0402A;
    public static final int VENOM = 0x6AAA2A;
    public static final int LEGS = 0xE8B040;

    public OmukadeTechnique() {
        super("seven_coils", "Seven Coils");
        description("The centipede that coiled round a mountain: a charge that goes through you, "
                + "venom that rots, and coils that close.");
        colors(SHELL, VENOM);
        weight(0);

        // ---------------------------------------------------------------
        // Mountain Charge — through the target on a hundred legs
        // ---------------------------------------------------------------
        addMove(Move.tap("mountain_charge", "Mountain Charge")
                .desc("Charge straight through the target on a hundred legs and smash the ground "
                        + "where you stop")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(8).needsTarget(10).damage(26)
                .anim("blink").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(10);
                    if (t == null) {
                        return;
                    }
                    // The dash uses 1.3 times this unscaled base; the follow-up slam uses it as
                    // is.
                    float dmg = RaidMoves.base(ctx);

                    RaidMoves.dash(c, t, 1.6, 6, dmg * 1.3f, 2.4,
                            ParticleTypes.CRIT, SoundEvents.RAVAGER_ATTACK, null);
                    // The slam is centred on the caster's position 16 steps after cast, where the
                    // charge carried it, not where the target stood.
                    RaidMoves.later(16, c, () ->
                            RaidMoves.slam(c, c.position(), 4.0, dmg, 0.6, SHELL, SoundEvents.GENERIC_EXPLODE.value()));
                }));

        // ---------------------------------------------------------------
        // Rotting Venom — spraying the shell's poison
        // ---------------------------------------------------------------
        addMove(Move.tap("rotting_venom", "Rotting Venom")
                .desc("Spray a venom that rots the body: strong poison and withering for everyone it touches")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(11).needsTarget(12).damage(18, "x4")
                .anim("channel_forward").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity t = ctx.target(12);
                    if (t == null) {
                        return;
                    }
                    RaidMoves.clip(ctx, "special2");
                    // cone gets base×0.9, null for the extra slot, Poison at amplifier 2 for 140
                    // ticks and Wither at amplifier 0 for 60 ticks.
                    RaidMoves.cone(ctx.caster(), t, 11, 40, RaidMoves.base(ctx) * 0.9f, VENOM,
                            ParticleTypes.ITEM_SLIME, SoundEvents.SPIDER_AMBIENT, null,
                            new MobEffectInstance(MobEffects.POISON, 140, 2),
                            new MobEffectInstance(MobEffects.WITHER, 60, 0));
                }));

        // ---------------------------------------------------------------
        // Seven Coils — winding round and crushing it in
        // ---------------------------------------------------------------
        addMove(Move.tap("seven_coils", "Seven Coils")
                .desc("Throw your body round the target in a great ring and close it: everything "
                        + "inside is dragged to the middle and crushed")
                .unlock(Grade.GRADE_3).cost(35).cooldownSeconds(14).needsTarget(14).damage(32)
                .anim("arms_spread").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(14);
                    if (t == null) {
                        return;
                    }
                    RaidMoves.clip(ctx, "roar");
                    ServerLevel level = ctx.level();
                    float dmg = RaidMoves.base(ctx) * 1.6f;
                    // The centre is the target's position at cast and never updates, so a target
                    // that walks off is no longer in the middle of the ring.
                    Vec3 at = t.position();
                    ctx.sound(SoundEvents.SPIDER_AMBIENT, 2.4f, 0.4f);

                    // The loop stops early only if the caster dies. A dead or escaping target does
                    // not end it.
                    Scheduler.repeat(32, i -> {
                        if (!c.isAlive()) {
                            return false;
                        }
                        // The radius shrinks 0.22 per step: 9.0 at i = 0, 5.7 at i = 15, about
                        // 2.18 at i = 31.
                        double r = 9.0 - i * 0.22; // closing
                        Fx.ring(level, Fx.dust(0x0A050E, 2.2f), at.add(0, 0.5, 0),
                                Fx.UP, r + 0.15, 40, 0);
                        Fx.ring(level, Fx.dust(SHELL, 1.8f), at.add(0, 0.55, 0),
                                Fx.UP, r, 36, 0);
                        if (i % 2 == 0) {
                            Fx.ring(level, Fx.dust(LEGS, 0.7f), at.add(0, 0.2, 0),
                                    Fx.UP, r + 0.6, 30, 0);
                        }
                        if (i % 6 == 0) {
                            Fx.sound(level, at, SoundEvents.SPIDER_STEP, 2.0f, 0.5f);
                        }
                        // the coils drag everyone in toward the middle
                        for (LivingEntity e : RaidMoves.foes(c, at, r + 1)) {
                            Vec3 in = at.subtract(e.position()).multiply(1, 0, 1);
                            // Foes within 1 block horizontally of the centre are left alone.
                            // Others get 0.25 horizontal speed toward it while keeping their own
                            // vertical speed, so falls and jumps are not cancelled.
                            if (in.lengthSqr() > 1) {
                                RaidMoves.move(e, in.normalize().scale(0.25)
                                        .add(0, e.getDeltaMovement().y, 0));
                            }
                        }
                        // i == 31 is the last of the 32 steps, when the ring is near its smallest.
                        // Only foes within 3 blocks of the centre take dmg (base×1.6) and Slowness
                        // at amplifier 2 for 80 ticks.
                        if (i == 31) {
                            Fx.impact(level, at.add(0, 0.6, 0), SHELL, 2.2f);
                            Fx.sound(level, at, SoundEvents.ANVIL_LAND, 2.0f, 0.4f);
                            for (LivingEntity e : RaidMoves.foes(c, at, 3.0)) {
                                RaidMoves.hurt(c, e, dmg);
                                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
                            }
                        }
                        return true;
                    });
                }));
    }
}
