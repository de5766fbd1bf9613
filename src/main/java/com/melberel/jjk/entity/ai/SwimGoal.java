package com.melberel.jjk.entity.ai;

import java.util.EnumSet;

import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Swimming goal for water and lava. In lava the mob bobs upward. In water it
 * swims toward a target that is below it in the water and close by, otherwise
 * it rises, and when it is pushing against a ledge while following a path it
 * hops up onto it.
 */
public class SwimGoal extends Goal {
    /**
     * Only the navigator flag is changed at construction; every later call reads live state from
     * this mob.
     */
    private final PathfinderMob mob;

    public SwimGoal(PathfinderMob mob) {
        this.mob = mob;
        // Claims only the JUMP flag, so movement and look goals can keep running while this goal
        // keeps the mob afloat.
        setFlags(EnumSet.of(Goal.Flag.JUMP));
        mob.getNavigation().setCanFloat(true);
    }

    @Override
    public boolean canUse() {
        if (this.mob.isNoGravity()) return false;
        if (this.mob.isInLava()) return true;
        return this.mob.isInWater()
                && this.mob.getFluidHeight(FluidTags.WATER) > this.mob.getFluidJumpThreshold();
    }

    @Override
    public boolean canContinueToUse() {
        // Rechecked every tick, so the goal stops once the mob leaves the fluid or the water is
        // shallow enough to stand in.
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        Vec3 movement = this.mob.getDeltaMovement();

        if (this.mob.isInLava()) {
            // Bob upward while submerged or sinking.
            if (SmartAi.submerged(this.mob) || movement.y < 0.0D) {
                this.mob.getJumpControl().jump();
                this.mob.setDeltaMovement(movement.add(0.0D, 0.09D, 0.0D));
            }
            return;
        }

        // Target in the water below: dive toward it if air allows.
        LivingEntity target = this.mob.getTarget();
        // The 0.8 margin keeps a target at roughly the same depth from triggering a dive; without
        // water breathing the mob dives only while holding more than half its air.
        if (target != null && target.isAlive() && target.isInWater()
                && target.getY() < this.mob.getY() - 0.8D
                && (this.mob.canBreatheUnderwater() || this.mob.getAirSupply() > this.mob.getMaxAirSupply() / 2)) {
            double dx = target.getX() - this.mob.getX();
            double dz = target.getZ() - this.mob.getZ();
            // Squared horizontal distance, so 25 means 5 blocks. Each axis push is clamped: a
            // target 3 blocks east gives 0.06, capped at 0.04.
            if (dx * dx + dz * dz < 25.0D) { // within 5 blocks: close in
                this.mob.setDeltaMovement(movement.add(
                        Mth.clamp(dx * 0.02D, -0.04D, 0.04D), -0.03D,
                        Mth.clamp(dz * 0.02D, -0.04D, 0.04D)));
                return;
            }
        }

        if (this.mob.onGround() && !this.mob.isEyeInFluid(FluidTags.WATER)) {
            // Standing on the bottom with the head above water: nothing to do.
            return;
        }

        // Otherwise rise toward the surface.
        if (this.mob.isEyeInFluid(FluidTags.WATER) || movement.y < -0.02D) {
            this.mob.getJumpControl().jump();
        }
        // Extra lift applies only below 0.1 upward speed, so repeated ticks cannot keep stacking
        // speed.
        if (SmartAi.submerged(this.mob) && movement.y < 0.1D) {
            this.mob.setDeltaMovement(this.mob.getDeltaMovement().add(0.0D, 0.02D, 0.0D));
        }

        // Pushing into the shore: hop onto the ledge.
        if (this.mob.horizontalCollision && this.mob.getNavigation().isInProgress()) {
            Vec3 ahead = Vec3.directionFromRotation(0.0F, this.mob.getYRot()).scale(0.5D);
            // Tests a box half a block ahead and eye height plus 0.6 up; the hop is added only
            // when that space is free.
            if (this.mob.level().noCollision(this.mob, this.mob.getBoundingBox()
                    .move(ahead.x, this.mob.getEyeHeight() + 0.6D, ahead.z))) {
                this.mob.setDeltaMovement(this.mob.getDeltaMovement().add(0.0D, 0.12D, 0.0D));
            }
        }
    }
}
