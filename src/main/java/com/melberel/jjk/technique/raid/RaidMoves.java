package com.melberel.jjk.technique.raid;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.games.outbreak.OutbreakBoss;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shared vocabulary for the raid-move implementations: regional damage that
 * routes through the technique-damage hook, AoE finds, timed sequences that
 * stop when the caster dies, and small animation helpers.
 */
public final class RaidMoves {
    /** Dark underlay color for rings and lines. */
    public static final int INK = 0x0A050E;
    public static final int CURSE = 0x7A3AB8;

    /** Outbreak bosses hit with their attack damage (more when enraged); others scale with the move's power. */
    public static float base(MoveContext ctx) {
        // An enraged outbreak boss hits 25% harder, so 40 attack damage becomes 50.
        if (ctx.caster() instanceof CursedSpirit cs && cs.kind().isOutbreak())
            return (float) cs.getAttributeValue(Attributes.ATTACK_DAMAGE)
                * (OutbreakBoss.enraged(cs) ? 1.25f : 1f);
        // Any other caster scales linearly with power, so power 1.5 gives 18.
        return 12.0f * ctx.power();
    }

    /** Plays an action animation clip on a cursed-spirit caster. */
    public static void clip(MoveContext ctx, String id) {
        if (ctx.caster() instanceof CursedSpirit cs) cs.triggerAnim("action", id);
    }

    /** Everything living in a sphere, minus the caster's friends and spectator or creative players. */
    public static List<LivingEntity> foes(LivingEntity caster, Vec3 c, double r) {
        List<LivingEntity> out = new ArrayList<>();
        // The search runs 1.5 blocks past the radius, and the distance check below then trims it.
        for (LivingEntity e : Aim.around((ServerLevel) caster.level(), c, r + 1.5, caster)) {
            // The tolerance widens the squared radius by 9, not by a fixed distance. At r = 13 the
            // cut-off is about 13.3 blocks, and at r = 1.8 it is about 3.5.
            if (e.distanceToSqr(c) > r * r + 9) continue; // small tolerance past the radius
            // Only cursed-spirit casters skip friends; any other caster hits everything in range.
            if (caster instanceof CursedSpirit cs && cs.isFriend(e)) continue;
            if (e instanceof Player p && (p.isSpectator() || p.isCreative())) continue;
            out.add(e);
        }
        return out;
    }

    public static void hurt(LivingEntity caster, LivingEntity e, float dmg) {
        Aim.technique(caster, e, dmg);
    }

    /**
     * A timed sequence that stops running the moment its caster dies or
     * leaves the world: a move's blast must not fire from beyond the grave.
     */
    public static void later(int ticks, LivingEntity caster, Runnable r) {
        // The liveness check runs when the callback fires, not when it is scheduled, so a caster
        // that dies in the meantime cancels the whole callback.
        Scheduler.later(ticks, () -> {
            if (!caster.isAlive() || caster.isRemoved()) return;
            r.run();
        });
    }

    /**
     * Sets an entity's motion and marks it for sync; players are also sent
     * a motion packet directly.
     */
    public static void move(Entity e, Vec3 v) {
        e.setDeltaMovement(v);
        // Players are also sent the motion packet at once, since their client drives their own
        // movement.
        e.needsSync = true;
        if (e instanceof ServerPlayer sp)
            sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
    }

    public static void effects(LivingEntity caster, Vec3 c, double r, MobEffectInstance... effects) {
        for (LivingEntity e : foes(caster, c, r))
            for (MobEffectInstance effect : effects) e.addEffect(new MobEffectInstance(effect));
    }

    /** A vector flattened to a horizontal direction, falling back to the fallback's facing, then to +Z. */
    public static Vec3 flat(Vec3 v, LivingEntity fallback) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A vector that is nearly vertical or zero has no horizontal direction, so the fallback
        // entity's facing is used.
        if (f.lengthSqr() < 1e-4) f = new Vec3(fallback.getLookAngle().x, 0, fallback.getLookAngle().z);
        if (f.lengthSqr() < 1e-4) return new Vec3(0, 0, 1);
        return f.normalize();
    }

    /**
     * Draws a warning line between two points at ground level, the given
     * color over a dark underlay.
     */
    public static void warnLine(ServerLevel level, Vec3 a, Vec3 b, int color) {
        Fx.line(level, Fx.dust(INK, 1.3f), a.add(0, 0.12, 0), b.add(0, 0.12, 0), 3, 0f);
        Fx.line(level, Fx.dust(color, 1.0f), a.add(0, 0.14, 0), b.add(0, 0.14, 0), 3, 0f);
    }

    /**
     * An expanding ground slam: a shockwave ring, debris, and damage/knockback
     * to everything standing in the blast, falling off toward the rim.
     *
     * @param up knockback lift
     */
    public static void slam(LivingEntity caster, Vec3 at, double r, float dmg, double up,
                            int color, SoundEvent sound) {
        ServerLevel level = (ServerLevel) caster.level();
        Fx.shockwave(level, at.add(0, 0.1, 0), Fx.UP, INK, r * 1.04, 20);
        Fx.shockwave(level, at.add(0, 0.12, 0), Fx.UP, color, r, 18);
        Fx.spawn(level, ParticleTypes.EXPLOSION, at.add(0, 0.5, 0), 3, r * 0.3, 0);
        Fx.spawn(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, at.add(0, 0.3, 0), 20, r * 0.4, 0.02);
        Fx.sound(level, at, sound, 2.5f, 0.6f);
        // the whole local room knows it happened
        Fx.shakeNear(level, at, r + 8, 10);
        for (LivingEntity e : foes(caster, at, r)) {
            // The scale runs from 1.2 at the centre and is clamped to 1.0 up to half the radius,
            // then falls to 0.7 at the rim. Targets in the tolerance band get the 0.6 floor.
            if (dmg > 0) hurt(caster, e, dmg * (float) Mth.clamp(1.2 - e.position().distanceTo(at) / r * 0.5, 0.6, 1.0));
            Vec3 away = e.position().subtract(at).multiply(1, 0, 1);
            // A target standing exactly on the centre gets only the lift, with no sideways push.
            away = away.lengthSqr() < 1e-4 ? Vec3.ZERO : away.normalize();
            // Knockback is added to the target's current motion, so hits stack with any motion it
            // already has.
            move(e, e.getDeltaMovement().add(away.x * 0.6, up, away.z * 0.6));
        }
    }

    /**
     * Launches the caster toward the target along its line for {@code ticks},
     * damaging and bowling over everything in {@code width} on the way, with a
     * trail of the given particle.
     */
    public static void dash(LivingEntity caster, LivingEntity t, double speed, int ticks,
                            float dmg, double width, ParticleOptions trail,
                            SoundEvent sound, Consumer<LivingEntity> onHit) {
        ServerLevel level = (ServerLevel) caster.level();
        Fx.sound(level, caster.position(), sound, 2f, 0.6f);
        // Entity ids, so each foe is struck at most once per dash even though it is overlapped on
        // many ticks.
        Set<Integer> hit = new HashSet<>();
        boolean flies = caster instanceof CursedSpirit cs && cs.kind().flying;
        // the start line is re-aimed at fire time so it tracks a target that moves
        later(8, caster, () -> {
        Vec3 dir = t.position().subtract(caster.position());
        // fliers aim at the target's middle; walkers stay level
        dir = flies ? dir.add(0, t.getBbHeight() * 0.5, 0) : dir.multiply(1, 0, 1);
        // A target at the same spot falls back to the look direction, which keeps the vertical
        // part even for walkers.
        Vec3 v = dir.lengthSqr() < 1e-4 ? caster.getLookAngle() : dir.normalize();
        Scheduler.repeat(ticks, i -> {
            if (!caster.isAlive()) return false;
            // drive straight; fliers ignore gravity along the whole line
            move(caster, v.scale(speed).add(0, flies ? 0 : caster.getDeltaMovement().y, 0));
            Fx.spawn(level, trail, caster.position().add(0, caster.getBbHeight() * 0.4, 0), 6, caster.getBbWidth() * 0.4, 0.02);
            for (LivingEntity e : foes(caster, caster.position(), width + caster.getBbWidth() * 0.5)) {
                if (!hit.add(e.getId())) continue;
                hurt(caster, e, dmg);
                // bowled along with the charge
                move(e, e.getDeltaMovement().add(v.x * 1.4, 0.5, v.z * 1.4));
                if (onHit != null) onHit.accept(e);
            }
            return true;
        });
        });
    }

    /**
     * A forward breath cone: every few ticks, part damage and a small push to
     * everyone standing in the cone.
     *
     * @param onFirstHit run once per new target (e.g. pour effects on it)
     * @param effects    applied the first time a target is hit
     */
    public static void cone(LivingEntity caster, LivingEntity t, double range, double angleDeg,
                            float dmg, int color, ParticleOptions particle,
                            SoundEvent sound, Consumer<LivingEntity> onFirstHit,
                            MobEffectInstance... effects) {
        ServerLevel level = (ServerLevel) caster.level();
        Fx.sound(level, caster.position(), sound, 2.2f, 0.6f);
        Set<Integer> hit = new HashSet<>();
        // the breath starts after a short wind-up and re-aims at the target every tick
        later(10, caster, () -> Scheduler.repeat(20, i -> {
            if (!caster.isAlive()) return false;
            Vec3 eye = caster.position().add(0, caster.getBbHeight() * 0.6, 0);
            // If the target dies the breath keeps going along the caster's gaze instead of
            // stopping.
            Vec3 dir = t.isAlive()
                ? t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(eye).normalize()
                : caster.getLookAngle();
            // the breath itself: a widening stream for as far as it reaches
            double cos = Math.cos(Math.toRadians(angleDeg / 2));
            for (int k = 0; k < 6; k++) {
                double dist = 1 + level.getRandom().nextDouble() * range;
                Vec3 jitter = new Vec3(level.getRandom().nextGaussian(), level.getRandom().nextGaussian() * 0.5,
                    level.getRandom().nextGaussian()).scale(dist * Math.tan(Math.toRadians(angleDeg / 2)) * 0.5);
                Vec3 p = eye.add(dir.scale(dist)).add(jitter);
                level.sendParticles(particle, p.x, p.y, p.z, 2, 0.2, 0.2, 0.2, 0.02);
                // and a few licks in the moving medium's own light
                if (k < 2) Fx.one(level, Fx.dust(color, 1.4f), p, dir.scale(0.15));
            }
            if (i % 4 == 0) Fx.flare(level, eye.add(dir.scale(range * 0.4)), color, 1.2f, 6);
            // Damage lands every 5 ticks, and each pulse deals 30% of dmg to everything inside the
            // cone.
            if (i % 5 == 0)
                for (LivingEntity e : foes(caster, eye, range)) {
                    Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
                    if (to.normalize().dot(dir) < cos) continue;
                    hurt(caster, e, dmg * 0.3f);
                    // Effects and the callback fire only on a target's first hit; the damage and
                    // push repeat on every pulse.
                    if (hit.add(e.getId())) {
                        for (MobEffectInstance m : effects) e.addEffect(new MobEffectInstance(m));
                        if (onFirstHit != null) onFirstHit.accept(e);
                    }
                    move(e, e.getDeltaMovement().add(dir.x * 0.2, 0.05, dir.z * 0.2));
                }
            return true;
        }));
    }

    /**
     * A volley from the sky: strikes fall on the target one after another,
     * each marked on the ground before it lands.
     */
    public static void volley(LivingEntity caster, LivingEntity t, int n, int gap, double r,
                              float dmg, boolean fire, int color,
                              ParticleOptions particle,
                              SoundEvent sound) {
        ServerLevel level = (ServerLevel) caster.level();
        // Strike i is marked at 6 + i × gap ticks and lands 12 ticks later.
        for (int i = 0; i < n; i++)
            later(6 + i * gap, caster, () -> {
                // aimed ahead of the target's motion, with some scatter
                Vec3 at = t.position().add(t.getDeltaMovement().scale(8))
                    .add(level.getRandom().nextGaussian() * 2, 0, level.getRandom().nextGaussian() * 2);
                Fx.ring(level, Fx.dust(INK, 1.4f), at.add(0, 0.14, 0), Fx.UP, r + 0.1, 18, 0f);
                Fx.ring(level, Fx.dust(color, 1.2f), at.add(0, 0.15, 0), Fx.UP, r, 16, 0f);
                Fx.sound(level, caster.position(), sound, 1.6f, 0.7f);
                later(12, caster, () -> {
                    Fx.spawn(level, particle, at.add(0, 0.6, 0), 24, r * 0.4, 0.08);
                    Fx.impact(level, at.add(0, 0.5, 0), color, 1.2f);
                    Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 0.9f);
                    for (LivingEntity e : foes(caster, at, r)) {
                        hurt(caster, e, dmg);
                        if (fire) e.igniteForSeconds(4f);
                    }
                });
            });
    }

    /** Columns of things falling around the target's position, each marked by a ring first. */
    public static void rain(LivingEntity caster, LivingEntity t, int n, double spread,
                            float dmg, int color) {
        ServerLevel level = (ServerLevel) caster.level();
        Fx.sound(level, caster.position(), SoundEvents.SKELETON_HURT, 2.5f, 0.5f);
        // Columns start every 3 ticks from tick 10. Each falls 14 blocks over 14 ticks and strikes
        // on the last.
        for (int i = 0; i < n; i++)
            later(10 + i * 3, caster, () -> {
                Vec3 at = t.position().add(level.getRandom().nextGaussian() * spread * 0.5, 0,
                    level.getRandom().nextGaussian() * spread * 0.5);
                Fx.ring(level, Fx.dust(color, 1f), at.add(0, 0.15, 0), Fx.UP, 1.6, 12, 0f);
                // This repeat does not check the caster, so a column that has started still lands
                // after the caster dies.
                Scheduler.repeat(14, k -> {
                    Vec3 p = at.add(0, 14 - k, 0);
                    level.sendParticles(Fx.dust(color, 2f), p.x, p.y, p.z, 3, 0.15, 0.3, 0.15, 0);
                    if (k == 13) {
                        Fx.sound(level, at, SoundEvents.BONE_BLOCK_BREAK, 1.6f, 0.6f);
                        Fx.spawn(level, ParticleTypes.POOF, at.add(0, 0.4, 0), 8, 0.6, 0.05);
                        for (LivingEntity e : foes(caster, at, 1.8)) hurt(caster, e, dmg);
                    }
                    return true;
                });
            });
    }

    /**
     * Snatches the target if it is within reach and holds it in front of the
     * caster, stunned, for {@code ticks}. Damage ticks every half second
     * while held.
     */
    public static void grab(LivingEntity caster, LivingEntity t, double reach, int ticks,
                            float dmgPerHalfSecond,
                            ParticleOptions drip) {
        ServerLevel level = (ServerLevel) caster.level();
        later(8, caster, () -> {
            // The reach check runs once, after 8 ticks; a target out of reach by then is never
            // grabbed.
            if (t.distanceTo(caster) > reach + 2) return;
            Fx.sound(level, t.position(), SoundEvents.SLIME_SQUISH, 2f, 0.5f);
            Scheduler.repeat(ticks, i -> {
                if (!caster.isAlive() || !t.isAlive()) return false;
                Vec3 f = flat(caster.getLookAngle(), caster);
                // held just ahead of the caster's body
                Vec3 hold = caster.position().add(f.scale(caster.getBbWidth() * 0.5 + 1.2)).add(0, 1.2, 0);
                t.teleportTo(hold.x, hold.y, hold.z);
                t.setDeltaMovement(Vec3.ZERO);
                // A 3-tick stun is renewed every tick, so it wears off soon after the hold ends.
                Stun.apply(t, 3); // held means held
                // Damage lands on ticks 0, 10, 20 and so on, which is every half second at 20
                // ticks per second.
                if (i % 10 == 0) {
                    hurt(caster, t, dmgPerHalfSecond);
                    Fx.spawn(level, drip, hold, 6, 0.5, 0);
                }
                return true;
            });
        });
    }

    /**
     * A sucking intake: everything within {@code r} of the mouth is dragged
     * toward it for {@code ticks}.
     */
    public static void pull(LivingEntity caster, double r, int ticks) {
        ServerLevel level = (ServerLevel) caster.level();
        Fx.sound(level, caster.position(), SoundEvents.WARDEN_SONIC_CHARGE, 2f, 0.5f);
        Scheduler.repeat(ticks, i -> {
            if (!caster.isAlive()) return false;
            // the maw: ahead of the body and partway up
            Vec3 mouth = caster.position()
                .add(flat(caster.getLookAngle(), caster).scale(caster.getBbWidth() * 0.6))
                .add(0, caster.getBbHeight() * 0.4, 0);
            for (LivingEntity e : foes(caster, mouth, r)) {
                // Each pull adds 0.18 per tick toward the mouth, with the vertical part reduced to
                // 30% and a small lift.
                Vec3 in = mouth.subtract(e.position()).normalize().scale(0.18);
                move(e, e.getDeltaMovement().add(in.x, in.y * 0.3 + 0.02, in.z));
            }
            if (i % 3 == 0)
                Fx.ring(level, ParticleTypes.SMOKE, mouth, caster.getLookAngle(),
                    r * (1 - i / (double) ticks), 14, -0.2f);
            return true;
        });
    }

    private RaidMoves() {}
}
