// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.MeleeAttackGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Walks at the mob's target, looking at it, and hits it (a second between blows) once it is within reach. */
public class MeleeAttackGoal extends Goal {
	protected final PathfinderMob mob;
	private final double speedModifier;
	private final boolean followingTargetEvenIfNotSeen;
	private int ticksUntilNextPathRecalculation;
	private int ticksUntilNextAttack;

	public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
		this.mob = mob;
		this.speedModifier = speedModifier;
		this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		LivingEntity target = mob.getTarget();
		// Minecraft's goal also waits between checks and needs a path to the target, or the target
		// in reach; this one asks only for a live enemy.
		return target != null && target.isAlive() && target.canBeSeenAsEnemy();
	}

	@Override
	public boolean canContinueToUse() {
		return canUse() && (followingTargetEvenIfNotSeen || !mob.getNavigation().isDone());
	}

	@Override
	public void start() {
		mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
		mob.setAggressive(true);
		ticksUntilNextPathRecalculation = 0;
		ticksUntilNextAttack = 0;
	}

	@Override
	public void stop() {
		mob.setAggressive(false);
		mob.getNavigation().stop();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		LivingEntity target = mob.getTarget();
		if (target == null) return;
		mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
		boolean seen = mob.getSensing().hasLineOfSight(target);
		if (--ticksUntilNextPathRecalculation <= 0 && (followingTargetEvenIfNotSeen || seen)) {
			// This delay is fixed here, while Minecraft picks 4 to 10 ticks and adds more when the
			// target is far.
			ticksUntilNextPathRecalculation = 5;
			mob.getNavigation().moveTo(target, speedModifier);
		}
		ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
		if (ticksUntilNextAttack == 0 && seen && mob.level() instanceof ServerLevel level
				&& mob.getBoundingBox().inflate(0.8, 0.0, 0.8).intersects(target.getBoundingBox())) {
			ticksUntilNextAttack = 20;
			mob.swing(InteractionHand.MAIN_HAND);
			mob.doHurtTarget(level, target);
		}
	}
}
