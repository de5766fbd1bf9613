package com.melberel.jjk.entity.ai;

import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Keeps a mob at casting range instead of marching to melee: holds {@code [min, max]} from
 * the target, circle-strafes when roughly in place, backs off when the target comes inside
 * {@code min}, and paths toward the target when it is out of sight or beyond {@code max}.
 * Strafing stops while the mob is charging or holding a cast.
 */
public class KeepRangeGoal extends Goal {
    private final PathfinderMob mob;
    private final double min;
    private final double max;
    private boolean clockwise;
    private int switchIn;
    private int seeTime;
    /** When set, the goal also runs inside {@code min}, so the mob backs off instead of yielding. */
    private boolean strict;
    /** Pause after a long retreat: while it counts down, the goal only runs if the target is beyond {@code max}. */
    private int pauseFor;
    private int backedFor; // ticks spent backing off
    private int repath; // re-path throttle while in water

    public KeepRangeGoal(PathfinderMob mob, double min, double max, boolean strict) {
        this(mob, min, max);
        this.strict = strict;
    }

    public KeepRangeGoal(PathfinderMob mob, double min, double max) {
        this.mob = mob;
        this.min = min;
        this.max = max;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive() || mob.isInLava()) return false;
        double d = mob.distanceTo(t);
        // Under 3.5 blocks the goal never starts, even when strict.
        if (d < 3.5) return false; // too close — leave it to melee
        if (pauseFor > 0) {
            pauseFor--;
            // Each canUse call while paused uses up one pause tick, whatever the result.
            return d > max; // while paused, only run to chase a target beyond max
        }
        // Starts up to 6 blocks past max, so a target just outside the band is still handled here.
        return d < max + 6 && (d > min || strict);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        switchIn = 40 + mob.getRandom().nextInt(40);
        seeTime = 0;
    }

    @Override
    public void stop() {
        mob.getMoveControl().strafe(0, 0);
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getLookControl().setLookAt(t, 30, 30);
        boolean sees = mob.getSensing().hasLineOfSight(t);
        // Clamped to ±60, so a long period of visibility or hiding does not delay the reaction to
        // a change.
        seeTime = sees ? Math.min(seeTime + 1, 60) : Math.max(seeTime - 1, -60);
        double d = mob.distanceTo(t);
        if (mob.isInWater()) {
            // In water: stop steering, hold if the target is also in water, visible and in
            // range, otherwise path to it every 10 ticks.
            mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
            mob.setXxa(0);
            if (t.isInWater() && sees && d <= max) {
                mob.getNavigation().stop();
            } else if (--repath <= 0) {
                repath = 10;
                mob.getNavigation().moveTo(t, 1.0);
            }
            return;
        }
        // Target hidden for over 20 ticks, or beyond max: stop strafing and path toward it.
        if ((!sees && seeTime < -20) || d > max) {
            mob.getMoveControl().strafe(0, 0);
            if (mob.tickCount % 10 == 0) mob.getNavigation().moveTo(t, 1.15);
            return;
        }
        mob.getNavigation().stop();
        // Flip strafe direction now and then, or on bumping into something.
        if (--switchIn <= 0 || mob.horizontalCollision) {
            clockwise = !clockwise;
            switchIn = 30 + mob.getRandom().nextInt(50);
        }
        // Example: with min 6 and max 16, the mob steps forward beyond 13.2 blocks, backs off
        // under 6, and holds in between.
        float forward = d < min ? -0.6F : d > (min + max) * 0.6 ? 0.4F : 0; // back off inside min, close in on the far part of the band, else hold
        // After more than 30 ticks of backing off, pause the goal for a while.
        if (forward < 0) {
            // After 31 ticks of backing off, the count resets and the goal pauses for 30 to 59
            // canUse checks.
            if (++backedFor > 30) { backedFor = 0; pauseFor = 30 + mob.getRandom().nextInt(30); }
        }
        // Any winding or held cast pins them: no strafing mid-cast.
        SorcererData data = mob.getExistingDataOrNull(ModAttachments.SORCERER);
        boolean casting = data != null && (!data.charging().isEmpty() || data.held != null);
        mob.getMoveControl().strafe(casting ? 0 : forward, casting ? 0 : (clockwise ? 0.4F : -0.4F));
        // Aligns the body with the head so the strafe axes point relative to the target.
        mob.setYRot(mob.yHeadRot);
    }
}
