/*
 * Registers three targeted moves on one technique. Each move is a Move builder chain whose onCast
 * lambda resolves a target within the move's range and returns without effect if there is none.
 * Timing is layered with RaidMoves.later and Scheduler.repeat, so the pounce landing and the
 * pyre's final throw happen steps after the cast. Those later blocks reuse the caster, target and
 * damage captured when the move was cast. Damage in every lambda is RaidMoves.base(ctx) times a
 * per-move factor.
 */
package com.melberel.jjk.technique.raid;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Kasha, the burning cart that steals the dead: pounces of fire, a rolling
 * wheel of flame, and a pyre for the living.
 */
public class KashaTechnique extends CursedTechnique {
    /**
     * FLAME is passed to colors(...) as the first colour and to slam as the burst tint. CORE is
     * only used as the second colour.
     */
    public static final int FLAME = 0xFF6A1A;
    public static final int CORE = 0xFFD24A;

    public KashaTechnique() {
        super("fire_cart", "Fire Cart");
        description("The burning cart that steals the dead: pounces of fire, a rolling wheel of flame, "
                + "and a pyre for the living.");
        colors(FLAME, CORE);
        weight(0);

        // ---------------------------------------------------------------
        // Corpse Pounce — leap onto the target and land in flame
        // ---------------------------------------------------------------
        addMove(Move.tap("corpse_pounce", "Corpse Pounce")
                .desc("Leap onto the target's spot and land in a burst of flame that sets "
                        + "everything round it alight")
                .unlock(Grade.GRADE_4).cost(25).cooldownSeconds(7).needsTarget(18).damage(20)
                .anim("ground_slam").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(18);
                    if (t == null) {
                        return;
                    }
                    // The scaled damage is fixed at cast time, so the landing burst uses the base
                    // value from the moment of casting, not from the moment of landing.
                    float dmg = RaidMoves.base(ctx) * 1.6f;

                    // The leap starts 6 steps after cast. Its horizontal push is 16% of the offset
                    // to the target at that moment: a target 10 blocks east gives 1.6 east plus a
                    // fixed 1.0 upward.
                    RaidMoves.later(6, c, () -> {
                        Vec3 d = t.position().subtract(c.position());
                        RaidMoves.move(c, new Vec3(d.x * 0.16, 1.0, d.z * 0.16));
                        Fx.sound(ctx.level(), c.position(), SoundEvents.RAVAGER_ROAR, 2.0f, 0.8f);

                        // The landing comes 13 steps after the leap, 19 after cast. It is centred
                        // on wherever the caster is then, not on the target, so a blocked or short
                        // leap lands short.
                        RaidMoves.later(13, c, () -> {
                            RaidMoves.slam(c, c.position(), 5.0, dmg, 0.5, FLAME,
                                    SoundEvents.GENERIC_EXPLODE.value());
                            // Ignition uses the same 5-block radius as the slam, so foes in the
                            // burst area also burn for 4 seconds.
                            for (LivingEntity e : RaidMoves.foes(c, c.position(), 5.0)) {
                                e.igniteForSeconds(4);
                            }
                        });
                    });
                }));

        // ---------------------------------------------------------------
        // Wheel of Fire — KASHA rolling, burning everything in its path
        // ---------------------------------------------------------------
        addMove(Move.tap("fire_wheel", "Wheel of Fire")
                .desc("Curl into a wheel of fire and roll through the battlefield, "
                        + "burning everything on the way")
                .unlock(Grade.GRADE_4).cost(25).cooldownSeconds(11).needsTarget(10).damage(17)
                .anim("blink").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(10);
                    if (t == null) {
                        return;
                    }
                    RaidMoves.clip(ctx, "special2");

                    // The dash is given base×1.3 damage and a callback that sets each entity it
                    // passes to on fire for 5 seconds.
                    RaidMoves.dash(c, t, 1.5, 28, RaidMoves.base(ctx) * 1.3f, 2.6,
                            ParticleTypes.FLAME, SoundEvents.FIRECHARGE_USE,
                            e -> e.igniteForSeconds(5));

                    // flames around the caster while it rolls
                    Scheduler.repeat(36, i -> {
                        if (!c.isAlive()) {
                            return false;
                        }
                        // Flames are held back during steps 0–7, so the trail only appears once
                        // the roll is under way.
                        if (i >= 8) {
                            Fx.spawn(ctx.level(), ParticleTypes.FLAME, c.position(),
                                    8, c.getBbWidth() * 0.5, 0.03);
                        }
                        return true;
                    });
                }));

        // ---------------------------------------------------------------
        // Funeral Pyre — KASHA snatching the target up
        // ---------------------------------------------------------------
        addMove(Move.tap("funeral_pyre", "Funeral Pyre")
                .desc("Snatch the target up as the legend snatches the dead: it is held high "
                        + "in a pyre of flame over the cart, then hurled to the ground")
                .unlock(Grade.GRADE_3).cost(35).cooldownSeconds(14).needsTarget(6).damage(22)
                .anim("heavy_punch").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(6);
                    if (t == null) {
                        return;
                    }
                    RaidMoves.clip(ctx, "roar");
                    ServerLevel level = ctx.level();
                    float dmg = RaidMoves.base(ctx) * 1.8f;
                    ctx.sound(SoundEvents.BLAZE_AMBIENT, 2.0f, 0.5f);

                    // the target is stunned and held aloft for the whole pyre
                    Stun.apply(t, 34);

                    // The repeat length matches the 34-step stun, so the hold and the stun end
                    // together. The callback also returns false if either entity dies.
                    Scheduler.repeat(34, i -> {
                        if (!c.isAlive() || !t.isAlive()) {
                            return false;
                        }
                        // held above and in front of the caster
                        Vec3 top = c.position().add(RaidMoves.flat(c.getLookAngle(), c).scale(1.2))
                                .add(0, c.getBbHeight() + 1.6, 0);
                        // For the first 10 steps the target moves 35% of the remaining way toward
                        // the hold point, easing upward; after that it is pinned on the point. The
                        // point follows the caster's look, so turning swings the held target
                        // round.
                        Vec3 at = t.position().lerp(top, i < 10 ? 0.35 : 1.0);
                        t.teleportTo(at.x, at.y, at.z);
                        // Zeroing velocity and fall distance every step stops gravity and the
                        // repeated teleports from building up fall damage during the hold.
                        t.setDeltaMovement(Vec3.ZERO);
                        t.resetFallDistance();

                        if (i % 2 == 0) {
                            Fx.pillar(level, ParticleTypes.FLAME, c.position()
                                    .add(0, c.getBbHeight() * 0.6, 0), 1.1, c.getBbHeight() + 2.4, 12);
                            Fx.spawn(level, Fx.dust(0x0A050E, 1.3f), at.add(0, t.getBbHeight() * 0.5, 0),
                                    3, 0.5, 0.02);
                        }
                        // At i = 0, 8, 16, 24 and 32 the target is re-ignited and takes 15% of
                        // dmg. That is five hits totalling 75% of dmg before the throw.
                        if (i % 8 == 0) {
                            t.igniteForSeconds(4);
                            RaidMoves.hurt(c, t, dmg * 0.15f);
                        }
                        // i == 33 is the last index of the 34-step repeat, so the throw happens
                        // exactly as the hold and stun end.
                        if (i == 33) {
                            // The throw velocity is 0.6 along the caster's flattened look plus 2.2
                            // downward, driving the target into the ground just in front of the
                            // caster.
                            Vec3 down = RaidMoves.flat(c.getLookAngle(), c).scale(0.6).add(0, -2.2, 0);
                            RaidMoves.move(t, down);
                            Fx.sound(level, at, SoundEvents.FIRECHARGE_USE, 2.0f, 0.4f);

                            // Eight steps after the throw, the full dmg lands wherever the target
                            // is then. If every hit lands, the total is 1.75×dmg. Fall distance is
                            // cleared again so the throw adds no fall damage.
                            RaidMoves.later(8, c, () -> {
                                Vec3 land = t.position();
                                Fx.impact(level, land.add(0, 0.2, 0), FLAME, 1.8f);
                                Fx.ring(level, ParticleTypes.FLAME, land.add(0, 0.3, 0),
                                        Fx.UP, 2.5, 30, 0.12f);
                                RaidMoves.hurt(c, t, dmg);
                                t.resetFallDistance();
                            });
                        }
                        return true;
                    });
                }));
    }
}
