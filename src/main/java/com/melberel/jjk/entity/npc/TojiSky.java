package com.melberel.jjk.entity.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.WeaponSpecials;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Toji's answer to targets he cannot reach on foot. A flying target in range gets a
 * spear throw; otherwise, after a short rooted tell, he blinks to a free spot next to
 * the target and strikes, or leaps toward it when no such spot exists.
 */
final class TojiSky {
    /**
     * Every path that starts a move (spear throw, leap or blink) sets cooldown to this, and tick
     * counts it down once per call.
     */
    static final int COOLDOWN = 100; // ticks between sky moves
    static final int TELL = 4; // ticks rooted before going up
    static final double REACH = 30.0;
    static final double CHAIN_REACH = 22.0; // spear throw range against flyers

    private static final class State {
        /**
         * Starts above zero, so a new Toji waits 40 ticks before his first sky move.
         */
        int cooldown = 40;
        int tell = -1; // >=0: tell running; -1: idle
        int leapTicks; // >0: in the leap, waiting to land with the strike
        int reachCheck;
        boolean unreachable;
    }

    /**
     * Weak keys, so an NPC that is no longer referenced elsewhere drops its state without explicit
     * cleanup.
     */
    private static final Map<SorcererNpc, State> STATES = new WeakHashMap<>();

    private TojiSky() {}

    /**
     * Returns true while this class owns his turn (leap, tell or a move that just started), and
     * false to let normal combat run.
     */
    static boolean tick(SorcererNpc toji, ServerLevel level, LivingEntity target) {
        var s = STATES.computeIfAbsent(toji, k -> new State());
        if (s.cooldown > 0) s.cooldown--;

        if (s.leapTicks > 0) {
            s.leapTicks--;
            // the leap is ballistic; keep the fall from hurting him
            toji.resetFallDistance();
            // The strike fires once per leap because leapTicks is zeroed first. A leap that never
            // gets within 3.2 blocks just runs out after 30 ticks with no strike.
            if (toji.distanceTo(target) < 3.2) { // close enough: strike and end the leap
                s.leapTicks = 0;
                strike(toji, level, target, "leap");
            }
            return s.leapTicks > 0;
        }
        if (s.tell >= 0) { // rooted while the tell runs
            // Post-decrement: with TELL = 4 he stays rooted for four ticks (4, 3, 2, 1) and moves
            // on the fifth, when tell reaches -1 and the state is idle again.
            if (s.tell-- > 0) {
                toji.getNavigation().stop();
                return true;
            }
            go(toji, level, target, s);
            return true;
        }
        if (s.cooldown > 0 || toji.isPassenger() || !target.isAlive()) return false;
        double dist = toji.distanceTo(target);
        String why = airborne(target);
        boolean flyer = "flying".equals(why) || "gliding".equals(why);
        // A flyer past REACH still passes this check, but only the spear (within CHAIN_REACH) or
        // the tell can follow. Line of sight is needed in every case.
        if ((dist > REACH && !flyer) || !toji.getSensing().hasLineOfSight(target)) return false;

        // flying target within range: throw the spear from the ground
        boolean isToji = toji.kind() == NpcKind.TOJI;
        if (isToji && flyer) {
            // He draws the spear for any flyer, even one past CHAIN_REACH, so it is already in
            // hand by the time the target comes within throwing range.
            toji.tojiDrawSpear();
        }
        if (isToji && flyer && dist <= CHAIN_REACH && !WeaponSpecials.throwing(toji)) {
            toji.combat().interrupt();
            toji.getNavigation().stop();
            toji.getLookControl().setLookAt(target, 180, 90);
            s.cooldown = COOLDOWN;
            // The throw runs TELL ticks later. By then either entity may have died or changed
            // dimension, hence the recheck inside the task.
            Scheduler.later(TELL, () -> {
                if (toji.isAlive() && target.isAlive() && target.level() == level) {
                    boolean thrown = WeaponSpecials.npcThrowSpear(toji, target);
                    log("sky: spear thrown at {} ({} blocks, {} up): {}", target.getName().getString(),
                            (int) toji.distanceTo(target), (int) (target.getY() - toji.getY()), thrown);
                }
            });
            return true;
        }

        // A grounded target well above him that he cannot path to also counts.
        // Cached, rechecked every 20 ticks.
        if (why == null && --s.reachCheck <= 0) {
            s.reachCheck = 20;
            // The path is only computed when the target is more than 2.5 blocks higher. A lower
            // target is never flagged.
            s.unreachable = target.getY() - toji.getY() > 2.5 && !reachable(toji, target);
        }
        if (why == null && s.unreachable) why = "out of reach";
        if (why == null) return false;

        toji.combat().interrupt();
        toji.getNavigation().stop();
        toji.triggerAnim("action", "vanish"); // the tell
        Vec3 feet = toji.position();
        var ground = level.getBlockState(toji.blockPosition().below());
        if (!ground.isAir()) {
            Fx.spawn(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), feet.add(0, 0.1, 0), 30, 0.7, 0.2);
        }
        Fx.spawn(level, ParticleTypes.CLOUD, feet.add(0, 0.1, 0), 10, 0.6, 0.05);
        Fx.sound(level, feet, SoundEvents.BREEZE_CHARGE, 0.9f, 0.6f);
        s.tell = TELL;
        // Cleared so the next move needs a fresh pathfinding result instead of reusing this one.
        s.unreachable = false;
        log("sky: target {} is {} ({} blocks, {} up) - going up",
                target.getName().getString(), why, (int) dist, (int) (target.getY() - toji.getY()));
        return true;
    }

    /** Why the target counts as out of ground reach ("flying", "gliding", "hovering",
     * "in the air"), or null if it does not. */
    static String airborne(LivingEntity t) {
        if (t instanceof Player p) {
            if (p.getAbilities().flying || com.melberel.jjk.ability.CursedFlight.isCursedFlying(p))
                return "flying";
            if (p.isFallFlying()) return "gliding";
        }
        // A mob with flying navigation counts only while it is off the ground. Mobs flagged by
        // CursedFlight count even when grounded.
        if (t instanceof Mob m && (com.melberel.jjk.ability.CursedFlight.isMobFlying(m)
                || m.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.FlyingPathNavigation
                        && !m.onGround())) return "flying";
        if (t.isNoGravity() && !t.onGround()) return "hovering";
        // off the ground, not swimming or climbing, and at least 3 blocks up
        if (!t.onGround() && !t.isInWater() && !t.onClimbable() && heightAboveGround(t) >= 3)
            return "in the air";
        return null;
    }

    /** Blocks of clear air under the target, capped at 12. */
    private static int heightAboveGround(LivingEntity t) {
        var p = t.blockPosition().mutable();
        // Returns the number of non-solid, fluid-free blocks under the target. Example: a target
        // standing 4 blocks above stone returns 4. Fluid stops the count as if it were ground.
        for (int i = 0; i < 12; i++) {
            p.move(0, -1, 0);
            if (!t.level().getBlockState(p).getCollisionShape(t.level(), p).isEmpty()
                    || !t.level().getFluidState(p).isEmpty()) return i;
        }
        return 12;
    }

    private static boolean reachable(Mob mob, LivingEntity target) {
        var path = mob.getNavigation().createPath(target, 1);
        return path != null && path.canReach();
    }

    private static void go(SorcererNpc toji, ServerLevel level, LivingEntity target, State s) {
        // The cooldown is set before the alive check, so a move cut short by the target dying
        // still costs the full cooldown.
        s.cooldown = COOLDOWN;
        if (!target.isAlive() || target.level() != level) return;
        Vec3 spot = spotNear(toji, level, target);
        Vec3 from = toji.position();
        if (spot == null) {
            // no free spot next to the target: leap toward it instead
            Vec3 d = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(from);
            Vec3 flat = new Vec3(d.x, 0, d.z);
            double h = Math.max(0, d.y);
            // Example: a target 6 blocks up gives sqrt(0.16 * 7.5) + 0.2, about 1.30. The result
            // is capped at 2.2.
            double vy = Math.min(2.2, Math.sqrt(0.16 * (h + 1.5)) + 0.2);
            // The horizontal speed is distance / 9 + 0.1, capped at 1.6. A target directly
            // overhead gets no sideways push, which avoids normalizing a zero vector.
            Vec3 hv = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO
                    : flat.normalize().scale(Math.min(1.6, flat.length() / 9.0 + 0.1));
            com.melberel.jjk.util.Aim.push(toji, new Vec3(hv.x, vy, hv.z));
            TojiSky.burst(level, from);
            Fx.sound(level, from, SoundEvents.BREEZE_JUMP, 1.2f, 0.55f);
            s.leapTicks = 30;
            log("sky: no safe spot near {} - leaping (vy {})", target.getName().getString(),
                    String.format("%.2f", vy));
            return;
        }
        // blink to the spot
        for (int i = 0; i < 6; i++) {
            Fx.spawn(level, Fx.dust(0x1e1e24, 1.4f),
                    from.add(0, toji.getBbHeight() * (0.1 + i * 0.16), 0), 3, 0.12, 0);
        }
        TojiSky.burst(level, from);
        Fx.line(level, Fx.dust(0x3a3a40, 0.9f), from.add(0, 1, 0), spot.add(0, 1, 0), 3, 0.02f);
        Fx.sound(level, from, SoundEvents.BREEZE_JUMP, 1.1f, 0.6f);
        com.melberel.jjk.ability.HeavenlyAbilities.arrive(toji, target, spot);
        toji.getNavigation().stop();
        Fx.spawn(level, ParticleTypes.CLOUD, spot.add(0, 0.6, 0), 8, 0.4, 0.04);
        log("sky: blink {} -> {} behind {}", from, spot, target.getName().getString());
        // strike on the next tick
        Scheduler.later(1, () -> {
            if (toji.isAlive() && target.isAlive()) strike(toji, level, target, "blink");
        });
    }

    /** Free spot next to the target: behind first, then above, then the sides, then lower. */
    private static Vec3 spotNear(SorcererNpc toji, ServerLevel level, LivingEntity target) {
        // Behind is measured against the target's facing. If the target looks straight up or down,
        // the Toji-to-target direction is used instead, and +X as a last resort.
        Vec3 back = target.getLookAngle().multiply(1, 0, 1);
        if (back.lengthSqr() < 1.0E-4) back = target.position().subtract(toji.position()).multiply(1, 0, 1);
        back = back.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : back.normalize();
        Vec3 side = new Vec3(-back.z, 0, back.x);
        Vec3 base = target.position();
        double w = target.getBbWidth() * 0.5 + 0.9;
        // Tried in order and the first fit wins. The offset w = half the target's width + 0.9
        // keeps his box clear of the target's.
        Vec3[] tries = {
                base.subtract(back.scale(w)).add(0, 0.2, 0), // behind
                base.subtract(back.scale(w)).add(0, 1.0, 0),
                base.add(0, target.getBbHeight() + 0.3, 0), // over the top
                base.add(side.scale(w)).add(0, 0.2, 0),
                base.subtract(side.scale(w)).add(0, 0.2, 0),
                base.subtract(back.scale(w)).add(0, -1.0, 0), // one block lower
        };
        for (Vec3 p : tries) {
            var box = toji.getDimensions(toji.getPose()).makeBoundingBox(p);
            if (level.isInWorldBounds(net.minecraft.core.BlockPos.containing(p))
                    && level.noCollision(toji, box)
                    && !level.getFluidState(net.minecraft.core.BlockPos.containing(p)).is(FluidTags.LAVA)) {
                return p;
            }
        }
        return null;
    }

    /** Point-blank strike that drives the target down and grounds flying mobs. */
    private static void strike(SorcererNpc toji, ServerLevel level, LivingEntity target, String how) {
        toji.triggerAnim("action", NpcCombat.styleOf(toji).anim + "3");
        Hits.noFrames(target);
        // Both resets let this hit land even when the target was just damaged.
        target.damageCooldownTime = 0;
        boolean hit = toji.doHurtTarget(level, target);
        Vec3 away = target.position().subtract(toji.position()).multiply(1, 0, 1);
        away = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(0.5);
        // The downward push is always -1.3. The outward push is 0.5 blocks away from him
        // horizontally, and zero when the two are stacked vertically.
        com.melberel.jjk.util.Aim.push(target, new Vec3(away.x, -1.3, away.z));
        if (target instanceof Mob skyMob && com.melberel.jjk.ability.CursedFlight.isMobFlying(skyMob))
            com.melberel.jjk.ability.CursedFlight.setMobFlying(skyMob, false);
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Fx.spawn(level, ParticleTypes.SWEEP_ATTACK, at, 1, 0, 0);
        Fx.spawn(level, ParticleTypes.CLOUD, at, 10, 0.5, 0.08);
        Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_STRONG, 1.2f, 0.7f);
        Fx.sound(level, at, SoundEvents.MACE_SMASH_AIR, 1.0f, 0.8f);
        // keep resetting his fall distance until he lands (up to 100 ticks)
        com.melberel.jjk.util.Scheduler.repeat(100, t -> {
            if (!toji.isAlive()) return false;
            toji.resetFallDistance();
            return !toji.onGround() || t < 3;
        });
        log("sky: {} strike on {} ({}), target now {} up", how, target.getName().getString(),
                hit ? "hit" : "missed", heightAboveGround(target));
    }

    /** Ground burst particles at his feet. */
    private static void burst(ServerLevel level, Vec3 feet) {
        var ground = level.getBlockState(net.minecraft.core.BlockPos.containing(feet).below());
        if (!ground.isAir()) {
            Fx.spawn(level, new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    feet.add(0, 0.1, 0), 36, 0.8, 0.25);
        }
        Fx.spawn(level, ParticleTypes.CLOUD, feet.add(0, 0.1, 0), 14, 0.7, 0.08);
        Fx.spawn(level, ParticleTypes.POOF, feet.add(0, 0.3, 0), 10, 0.5, 0.1);
    }

    private static void log(String msg, Object... args) {
        JJK.devLog("[Toji] " + msg, args);
    }
}
