package com.melberel.jjk.entity.ai;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.entity.curse.PeacefulRules;
import com.melberel.jjk.fx.Fx;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps a mob chasing whoever it is engaging: once tethered, the mob gets a stretched
 * follow range, re-acquires its target if vanilla dropped it, and closes distance by
 * re-pathing, leaping (big grounded mobs) or cursed flight. The tether breaks when the
 * target is gone or has stayed beyond {@link #BREAK_DISTANCE} (scaled by fight mode) for
 * {@link #BREAK_TICKS} ticks.
 *
 * Fight mode owns FOLLOW_RANGE while active; the tether's modifier ({@link #RANGE}) is
 * re-applied when fight mode ends.
 */
public final class FightTether {
    /** Distance beyond which the tether starts counting toward breaking. */
    public static final double BREAK_DISTANCE = 96.0;
    /** Pursue for this long while out of range before giving up. */
    public static final int BREAK_TICKS = 120;
    /** Inside this distance the mob's own goals handle the chase. */
    public static final double HURRY = 12.0;
    /** Navigation speed when re-pathing toward the target. */
    public static final double HURRY_SPEED = 1.4;
    /** Minimum distance to the target before a leap is considered. */
    public static final double LEAP = 18.0;
    /** Ticks between leaps. */
    public static final int LEAP_EVERY = 30;

    /** Tick period — the cadence we re-path / re-check. */
    private static final int PERIOD = 5;
    /** Modifier id for the tether's follow range stretch. */
    static final Identifier RANGE = JJK.id("fight_tether_range");

    /**
     * Per-mob chase state. farTicks and leapCooldown advance by PERIOD; repath counts whole PERIOD
     * steps.
     */
    private static final class Tether {
        UUID target;
        int farTicks;
        int repath;
        int leapCooldown;
    }
    private static final Map<Mob, Tether> TETHERS = new WeakHashMap<>();

    private FightTether() {
    }

    /**
     * Tethers the mob to its new target. No-op on the client and for null / self targets
     * or creative / spectator players.
     */
    public static void onTarget(Mob mob, @Nullable LivingEntity target) {
        if (target == null || mob.level().isClientSide() || target == mob || !fightable(target)) {
            return;
        }
        // Creates the tether the first time the mob targets something. The far counter resets only
        // when the target actually changes.
        Tether t = TETHERS.computeIfAbsent(mob, m -> new Tether());
        if (!target.getUUID().equals(t.target)) {
            t.farTicks = 0;
        }
        t.target = target.getUUID();
        // Apply the stretched range right away. Skipped under fight mode, which owns
        // FOLLOW_RANGE and restores it on its own when the fight ends.
        if (!FightMode.active(mob)) {
            restoreRange(mob);
        }
    }

    /** Re-applies the tether's follow range bonus if the mob is tethered. */
    static void restoreRange(Mob mob) {
        if (!TETHERS.containsKey(mob)) {
            return;
        }
        var range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (range != null) {
            // Adds a flat 64 blocks. addOrUpdate replaces any existing copy, so calling this
            // repeatedly does not stack the bonus.
            range.addOrUpdateTransientModifier(new AttributeModifier(RANGE, 64.0,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** Drop a mob's tether and its range bonus. */
    public static void release(Mob mob) {
        if (TETHERS.remove(mob) != null) {
            var range = mob.getAttribute(Attributes.FOLLOW_RANGE);
            if (range != null) {
                range.removeModifier(RANGE);
            }
        }
    }

    /** The active tether target. */
    @Nullable
    public static UUID tetheredTo(Mob mob) {
        Tether t = TETHERS.get(mob);
        return t == null ? null : t.target;
    }

    /** Server tick; does work every {@link #PERIOD} ticks. */
    public static void tick(Mob mob) {
        // All work happens on every PERIOD-th mob tick, and only on the server for mobs with AI
        // enabled.
        if (mob.tickCount % PERIOD != 0 || !(mob.level() instanceof ServerLevel level) || mob.isNoAi()) {
            return;
        }
        Tether t = TETHERS.get(mob);
        if (t == null) {
            return;
        }
        // Peaceful rules: disarm the tether.
        if (PeacefulRules.on(level)) {
            release(mob);
            return;
        }
        // The mob's own target is the source of truth — keeps us in sync if something else changed it.
        LivingEntity target = mob.getTarget();
        // A different vanilla target re-tethers the mob and skips this pass, so a stale target is
        // never chased.
        if (target != null && !target.getUUID().equals(t.target)) {
            onTarget(mob, target);
            return;
        }
        // If vanilla dropped the target, the tethered UUID is looked up in this level. An entity
        // elsewhere or gone releases the tether.
        Entity e = target != null ? target : level.getEntity(t.target);
        if (!(e instanceof LivingEntity victim) || !victim.isAlive() || victim.isRemoved() || victim.level() != level
                || !fightable(victim)) {
            release(mob);
            return;
        }
        double dist = mob.distanceTo(victim);
        // Give up after the target has been out of reach (× any active range boost) for too long.
        if (dist > FightMode.scale(mob, BREAK_DISTANCE)) {
            t.farTicks += PERIOD;
            // Out of range for 120 ticks means 24 consecutive periods. One period in range resets
            // the count.
            if (t.farTicks >= BREAK_TICKS) {
                release(mob); // revert to base range + normal pathing
            }
            return;
        }
        t.farTicks = 0;

        if (target == null) {
            mob.setTarget(victim); // re-sync vanilla state so melee AI sees the target again
        }
        if (t.leapCooldown > 0) {
            t.leapCooldown -= PERIOD;
        }

        // Within hurry range — let the normal melee/flight goals deal with it.
        if (dist <= HURRY || mob.isPassenger()) {
            return;
        }
        // Flying mobs fly toward the target; no-gravity mobs are left alone; everything
        // else leaps or re-paths.
        if (mob.isNoGravity() || CursedFlight.isMobFlying(mob)) {
            // No-gravity mobs that are not in cursed flight fall through to the return and get no
            // help.
            if (CursedFlight.isMobFlying(mob)) {
                CursedFlight.flyToward(mob, victim.position().add(0, 2, 0), 0.6);
            }
            return;
        }
        // Big grounded mobs that can see a far target leap toward it in a short arc.
        if (mob.onGround() && dist > LEAP && t.leapCooldown <= 0 && mob.getMaxHealth() >= 100
                && mob.hasLineOfSight(victim)) {
            Vec3 dir = victim.position().subtract(mob.position());
            Vec3 flat = new Vec3(dir.x, 0, dir.z).normalize();
            // Up-and-out arc keyed to distance — far targets get a longer jump.
            double power = Math.min(1.6, 0.6 + dist * 0.03);
            // Vertical boost is 0.42 plus up to 0.4 for targets above the mob, at 0.05 per block
            // of height difference.
            mob.setDeltaMovement(flat.x * power, 0.42 + Math.max(0, Math.min(0.4, dir.y * 0.05)),
                    flat.z * power);
            mob.needsSync = true;
            // Clears fall distance so the leap's landing does not count as a fall.
            mob.resetFallDistance();
            Fx.spawn(level, ParticleTypes.CLOUD, mob.position().add(0, 0.1, 0), 8, 0.4, 0.04);
            Fx.sound(level, mob.position(), SoundEvents.BREEZE_JUMP, 0.8F, 0.7F);
            t.leapCooldown = LEAP_EVERY;
            return;
        }
        if (mob instanceof PathfinderMob pm) {
            // Re-path checks happen every 3rd period, which is every 15 ticks.
            if (--t.repath <= 0) {
                t.repath = 3;
                // Re-path only when the path is done or the target has moved noticeably —
                // re-issuing moveTo to a moving target every time stutters pathfinding.
                if (pm.getNavigation().isDone()
                        || pm.getNavigation().getTargetPos() == null
                        || pm.getNavigation().getTargetPos().distSqr(victim.blockPosition()) > 36) {
                    pm.getNavigation().moveTo(victim, HURRY_SPEED);
                }
            }
        }
    }

    /** Creative and spectator players are never valid tether targets. */
    private static boolean fightable(LivingEntity e) {
        return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

}
