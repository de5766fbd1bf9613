// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.AvoidEntityGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/** Runs from the nearest body of a class that it sees within range to a spot farther from it, faster when it is close. */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
	protected final PathfinderMob mob;
	protected final Class<T> avoidClass;
	protected final float maxDist;
	private final double walkSpeedModifier;
	private final double sprintSpeedModifier;
	private final Predicate<LivingEntity> predicateOnAvoidEntity;
	protected T toAvoid;
	private Vec3 away;

	public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier, double sprintSpeedModifier, Predicate<LivingEntity> predicateOnAvoidEntity) {
		this.mob = mob;
		this.avoidClass = avoidClass;
		this.maxDist = maxDist;
		this.walkSpeedModifier = walkSpeedModifier;
		this.sprintSpeedModifier = sprintSpeedModifier;
		this.predicateOnAvoidEntity = predicateOnAvoidEntity;
		setFlags(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		toAvoid = null;
		double best = maxDist * maxDist;
		for (T e : mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3.0, maxDist), e -> true)) {
			double d = mob.distanceToSqr(e);
			if (e != mob && e.isAlive() && d <= best && e.canBeSeenAsEnemy() && predicateOnAvoidEntity.test(e)
					&& mob.getSensing().hasLineOfSight(e)) {
				toAvoid = e;
				best = d;
			}
		}
		if (toAvoid == null) return false;
		// No path is checked in this stub; Minecraft also gives up when it can't make a path to
		// the spot away.
		away = DefaultRandomPos.getPosAway(mob, 16, 7, toAvoid.position());
		return away != null && toAvoid.distanceToSqr(away) > toAvoid.distanceToSqr(mob);
	}

	@Override
	public boolean canContinueToUse() {
		return !mob.getNavigation().isDone();
	}

	@Override
	public void start() {
		mob.getNavigation().moveTo(away.x, away.y, away.z, walkSpeedModifier);
	}

	@Override
	public void stop() {
		toAvoid = null;
	}

	@Override
	public void tick() {
		mob.getNavigation().setSpeedModifier(mob.distanceToSqr(toAvoid) < 49.0 ? sprintSpeedModifier : walkSpeedModifier);
	}
}
