/*
 * Sets up a serpent technique of three moves, each built by a Move builder whose onCast lambda
 * runs only on cast. Fang Rain and Flood Breath hand their work to RaidMoves.volley and
 * RaidMoves.cone. Murakumo Tail gleams, waits 16, then turns a slash through a full circle in ten
 * steps. Each step hurts and pushes out foes in a wedge around the current direction. A set shared
 * across the steps keeps any foe from being cut twice, and the sweep ends early if the caster
 * dies.
 */
package com.melberel.jjk.technique.raid;

import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/** Eight Heads. The eight-headed serpent: its heads strike in a rain
 *  of fangs, it floods the field, and a sword sleeps in its tail. */
public class YamataTechnique extends CursedTechnique {

    /**
     * Packed RGB colours: SCALE for the fangs, FLOOD for the breath, BLADE for the sword gleam and
     * slash.
     */
    public static final int SCALE = 0x8A1A1A;
    public static final int FLOOD = 0x2A5AAA;
    public static final int BLADE = 0xDDE6F0;

    public YamataTechnique() {
        super("eight_heads", "Eight Heads");
        description("The eight-headed serpent: its heads strike in a"
            + " rain of fangs, it floods the field, and a sword sleeps"
            + " in its tail.");
        colors(0x8A1A1A, FLOOD);
        weight(0);

        addMove(Move.tap("fang_rain", "Fang Rain")
            .desc("All eight heads strike down round the target, one"
                + " after another, each marked a moment before it lands")
            .unlock(Grade.GRADE_4).cost(35).cooldownSeconds(8)
            .needsTarget(22).damage(26, "x8")
            .anim("point").releaseDelay(-1).onCast(c -> {
                LivingEntity tg = c.target(22);
                // With no target within 22 the cast does nothing.
                if (tg == null) return;
                RaidMoves.volley(c.caster(), tg, 8, 3, 2.4,
                    RaidMoves.base(c), false, SCALE,
                    ParticleTypes.CRIT, SoundEvents.EVOKER_FANGS_ATTACK);
            }));

        addMove(Move.tap("flood_breath", "Flood Breath")
            .desc("Eight throats pour out a flood in a wide cone:"
                + " everyone in it is battered, slowed and left heavy-armed")
            .unlock(Grade.GRADE_4).cost(35).cooldownSeconds(12)
            .needsTarget(14).damage(31, "x4")
            .anim("channel_forward").releaseDelay(-1).onCast(c -> {
                LivingEntity tg = c.target(14);
                if (tg == null) return;
                RaidMoves.clip(c, "special2");
                // 1.2 times the base, with Slowness III for 4 s and Mining Fatigue II for 6 s.
                RaidMoves.cone(c.caster(), tg, 15, 70, RaidMoves.base(c) * 1.2f,
                    FLOOD, ParticleTypes.SPLASH, SoundEvents.ELDER_GUARDIAN_CURSE,
                    null,
                    new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS, 80, 2),
                    new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MINING_FATIGUE, 120, 1));
            }));

        addMove(Move.tap("murakumo_tail", "Murakumo Tail")
            .desc("A sword gleams in one of the tails - Ame-no-Murakumo -"
                + " and sweeps the whole field round you in one cut")
            .unlock(Grade.GRADE_3).cost(40).cooldownSeconds(14)
            .needsTarget(9).damage(42)
            .anim("sweep").releaseDelay(-1).onCast(c -> {
                LivingEntity who = c.caster();
                RaidMoves.clip(c, "roar");
                var level = c.level();
                // Damage is fixed at cast at 1.6 times the base.
                float dmg = RaidMoves.base(c) * 1.6f;
                c.sound(SoundEvents.TRIDENT_RETURN, 2.0f, 0.5f);
                // A gleam first, then the sword sweeps a full circle.
                com.melberel.jjk.fx.Fx.glow(level, who.position().add(0, 1.2, 0), BLADE, 2.5f, 16);
                // The set is shared across all ten steps, so each foe takes the cut once.
                java.util.Set<Integer> hit = new java.util.HashSet<>();
                RaidMoves.later(16, who, () -> com.melberel.jjk.util.Scheduler.repeat(10, i -> {
                    // Returning false when the caster has died stops the remaining steps.
                    if (!who.isAlive()) return false;
                    // The angle steps by 36 degrees from the world x axis, not from where the
                    // caster faces: i = 0 points along +x and i = 5 along -x.
                    double a = i / 10.0 * Math.PI * 2;
                    net.minecraft.world.phys.Vec3 f = new net.minecraft.world.phys.Vec3(
                        Math.cos(a), 0, Math.sin(a));
                    net.minecraft.world.phys.Vec3 mid = who.position()
                        .add(f.scale(5.0)).add(0, 1.1, 0);
                    com.melberel.jjk.fx.Fx.slash(level, mid.subtract(f.scale(0.25)), f, 0,
                        0x0A050E, 4.4f, 6);
                    com.melberel.jjk.fx.Fx.slash(level, mid, f, 0, BLADE, 4.0f, 5);
                    if (i % 3 == 0) com.melberel.jjk.fx.Fx.sound(level, mid,
                        SoundEvents.PLAYER_ATTACK_SWEEP, 2.0f, 0.5f);
                    // A foe within 9 is cut if it is within 2 blocks horizontally (lengthSqr <= 4)
                    // or its direction lies within about 41 degrees of f (the cosine of 41.4
                    // degrees is 0.75). Neighbouring steps are only 36 degrees apart, so the
                    // windows overlap and the ten steps cover the whole circle.
                    for (LivingEntity e : RaidMoves.foes(who, who.position(), 9)) {
                        net.minecraft.world.phys.Vec3 to = e.position()
                            .subtract(who.position()).multiply(1, 0, 1);
                        if (to.lengthSqr() > 4
                            && to.normalize().dot(f) < .75) continue;
                        if (!hit.add(e.getId())) continue;
                        RaidMoves.hurt(who, e, dmg);
                        com.melberel.jjk.fx.Fx.spawn(level, com.melberel.jjk.fx.Fx.blood(1.1f),
                            e.position().add(0, e.getBbHeight() * 0.5, 0), 12, 0.3, 0.1);
                        net.minecraft.world.phys.Vec3 out = e.position()
                            .subtract(who.position()).multiply(1, 0, 1);
                        // The push points outward from the caster. A foe almost exactly on the
                        // caster (length squared under 1.0e-4) gets no direction, so it is only
                        // lifted by 0.4.
                        out = out.lengthSqr() < 1.0e-4
                            ? net.minecraft.world.phys.Vec3.ZERO
                            : out.normalize();
                        RaidMoves.move(e, out.scale(1.2).add(0, 0.4, 0));
                    }
                    return true;
                }));
            }));
    }
}
