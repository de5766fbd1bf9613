package com.melberel.jjk.technique.raid;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Onamazu: the catfish beneath the land, so each move is about the ground.
 * {@code great_quake} is an earthquake around her (slam plus tremor
 * aftershocks), {@code undermine} swims her under the target and erupts it
 * out from below, and {@code gaping_earth} opens a mouth in the ground
 * under the marked one: the sense of falling throws it down and dazes it
 * where it stands.
 */
public class OnamazuTechnique extends CursedTechnique {

    public static final int EARTH = 0x6A5A4A;  // brown
    public static final int MAGMA = 0xFF7A20;

    public OnamazuTechnique() {
        super("earthquake_catfish", "Earthquake Catfish");
        description("The catfish beneath the land: every slam an earthquake, the ground opening under its prey - or only seeming to.");
        colors(EARTH, MAGMA);
        weight(0);

        addMove(Move.tap("great_quake", "Great Quake")
                .desc("Thrash once: an earthquake rolls out in rings from you, throwing and slowing everything on the ground")
                .unlock(Grade.GRADE_4).cost(35f).cooldownSeconds(9f).needsTarget(14)
                .damage(36f).anim("ground_slam").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    ServerLevel level = ctx.level();
                    // Outbreak bosses start from their attack damage and other casters from 12 ×
                    // power, so at power 1 the quake's slam peaks at 16.8 before rim falloff.
                    float dmg = RaidMoves.base(ctx) * 1.4f;
                    // the slam lands at the end of the animation; aftershocks ring outward after
                    RaidMoves.later(16, c, () -> {
                        RaidMoves.slam(c, c.position(), 13, dmg, 0.8, EARTH, SoundEvents.MACE_SMASH_GROUND_HEAVY);
                        RaidMoves.effects(c, c.position(), 13, new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
                        // The aftershocks are scheduled inside the slam's callback, so they run at
                        // 20, 24 and 28 ticks after the cast with radii 8, 12 and 16.
                        for (int k = 1; k <= 3; k++) {
                            // The lambda needs an effectively final copy of the loop counter.
                            final int r = k;
                            // These rings use the plain scheduler, so once the slam has fired they
                            // still play even if the caster dies, and they follow her current
                            // position.
                            Scheduler.later(k * 4, () ->
                                Fx.shockwave(level, c.position().add(0, 0.1, 0), Fx.UP, MAGMA, 4 + r * 4, 16));
                        }
                    });
                }));

        addMove(Move.tap("undermine", "Undermine")
                .desc("Dive into the earth and swim under it, then erupt beneath the target in a burst of molten rock")
                .unlock(Grade.GRADE_4).cost(35f).cooldownSeconds(12f).needsTarget(30)
                .damage(46f).anim("ground_slam").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(30);
                    // A missing target ends the move after its cost and cooldown have already been
                    // spent by the caller, with no dive played.
                    if (t == null) return;
                    RaidMoves.clip(ctx, "special2"); // dive
                    erupt(c, t, ctx.level(), RaidMoves.base(ctx) * 1.8f);
                }));

        addMove(Move.tap("gaping_earth", "Gaping Earth")
                .desc("A vast mouth seems to gape in the ground under the target: the sense of falling throws it down hard where it stands, dizzy and blind")
                .unlock(Grade.GRADE_3).cost(35f).cooldownSeconds(13f).needsTarget(22)
                .damage(30f).anim("hand_sign").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    LivingEntity t = ctx.target(22);
                    if (t == null) return;
                    RaidMoves.clip(ctx, "roar"); // she opens her mouth in the ground
                    ServerLevel level = ctx.level();
                    float dmg = RaidMoves.base(ctx) * 1.5f;
                    // This snapshot is never read; every tick re-reads the target's position, so
                    // the mouth follows a target that walks.
                    Vec3 under = t.position();
                    ctx.sound(SoundEvents.WARDEN_DIG, 2f, 0.5f);
                    // over 28 ticks the mouth widens under the target: it is dazed halfway,
                    // dragged down after that, and struck at the end
                    Scheduler.repeat(28, i -> {
                        // Returning false ends the repeat, so a target that dies mid-sequence is
                        // neither stunned nor struck.
                        if (!t.isAlive()) return false;
                        Vec3 p = t.position().add(0, 0.06, 0);
                        // The radius grows by 0.16 per tick from 0.4 and caps at 3.2 once i
                        // reaches 17.5, so it reaches its full size shortly after the daze.
                        double r = Math.min(3.2, 0.4 + i * 0.16);
                        // Visuals are drawn on even ticks only, which halves the particle count.
                        if (i % 2 == 0) {
                            Fx.disc(level, Fx.dust(0x0A050E, 2.2f), p, r, (int) (12 + r * 10), 0f);
                            Fx.ring(level, Fx.dust(0xE8E0D0, 0.9f), p.add(0, 0.05, 0), Fx.UP, r + 0.15, (int) (10 + r * 6), 0f);
                            Fx.ring(level, Fx.dust(0x8A2A30, 1.0f), p.add(0, 0.04, 0), Fx.UP, r + 0.4, (int) (10 + r * 6), 0f);
                        }
                        // The daze lands at tick 14, halfway through the 28 ticks.
                        if (i == 14) {
                            Stun.apply(t, 30);
                            t.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.DARKNESS, 80, 0));
                            t.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.NAUSEA, 120, 0));
                            Fx.sound(level, p, SoundEvents.WARDEN_SONIC_CHARGE, 1.6f, 0.4f);
                        }
                        // From tick 15 to 27 the downward velocity is overwritten each tick
                        // instead of added, so the pull stays at a steady 1.2 blocks per tick
                        // rather than building up.
                        if (i > 14) RaidMoves.move(t, new Vec3(0, -1.2, 0)); // pulled into the dark
                        if (i == 27) {
                            // The hit lands at tick 27, the last index if the repeat counts from
                            // 0. It uses the damage taken at cast time.
                            RaidMoves.hurt(c, t, dmg);
                            Fx.impact(level, p.add(0, 0.3, 0), EARTH, 1.6f);
                            Fx.cracks(level, Fx.dust(EARTH, 1.4f), p, 3.5, 8);
                            Fx.shakeNear(level, p, 10, 10);
                        }
                        return true;
                    });
                }));
    }

    /** The swim-under and eruption beneath the target. */
    static void erupt(LivingEntity c, LivingEntity t, ServerLevel level, float dmg) {
        // Nothing happens for the first 10 ticks; if the caster dies then, no dive or eruption
        // happens.
        RaidMoves.later(10, c, () -> {
            // she slips under: a mound of dirt where she stood
            Fx.spawn(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, c.position(), 30, c.getBbWidth() * 0.6, 0.03);
            Fx.sound(level, c.position(), SoundEvents.RAVAGER_STEP, 3f, 0.4f);
            // Only cursed spirits hide and teleport; other casters stay where they are and the
            // eruption still lands under the target.
            boolean boss = c instanceof CursedSpirit;
            if (boss) {
                c.setInvisible(true);
                // The game time is stored under this key while she is underground and removed when
                // she surfaces.
                c.getPersistentData().putLong("jjk_ob_dive", level.getGameTime());
            }
            // The eruption point is fixed here at tick 10, so a target that moves during the
            // 30-tick swim can leave the blast.
            Vec3 under = t.position();
            // dust boiling up where she will erupt
            for (int k = 0; k < 4; k++)
                RaidMoves.later(6 + k * 6, c, () -> Fx.spawn(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, under, 12, 2.0, 0.02));
            // If the caster dies underground this callback is skipped, so she stays invisible and
            // keeps the dive key.
            RaidMoves.later(30, c, () -> {
                // erupt beneath the target: she reappears where it stood
                if (boss) {
                    c.teleportTo(under.x, under.y, under.z);
                    c.setInvisible(false);
                    c.getPersistentData().remove("jjk_ob_dive");
                }
                // Radius 5 with an upward push of 1.3, stronger than the quake's 0.8.
                RaidMoves.slam(c, under, 5, dmg, 1.3, MAGMA, SoundEvents.GENERIC_EXPLODE.value());
                Fx.spawn(level, ParticleTypes.LAVA, under.add(0, 0.5, 0), 30, 2.0, 0.1);
            });
        });
    }
}
