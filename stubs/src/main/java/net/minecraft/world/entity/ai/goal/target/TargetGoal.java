// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.target.TargetGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** A goal that picks the mob's target: it keeps it while it can, and clears it when it stops. */
public abstract class TargetGoal extends Goal {
	protected final Mob mob;
	protected final boolean mustSee;
	protected LivingEntity targetMob;
	private int unseenTicks;

	public TargetGoal(Mob mob, boolean mustSee) {
		this.mob = mob;
		this.mustSee = mustSee;
		setFlags(EnumSet.of(Flag.TARGET));
	}

	/** Its target (or the one it took) while it may still be targeted; one it must see may be out of sight a while. */
	@Override
	public boolean canContinueToUse() {
		LivingEntity target = mob.getTarget() != null ? mob.getTarget() : targetMob;
		if (!canTarget(target, false)) return false;
		unseenTicks = !mustSee || mob.getSensing().hasLineOfSight(target) ? 0 : unseenTicks + 1;
		return unseenTicks <= 60;
	}

	@Override
	public void start() {
		mob.setTarget(targetMob);
		unseenTicks = 0;
	}

	@Override
	public void stop() {
		mob.setTarget(null);
		targetMob = null;
	}

	/**
	 * Alive in the mob's level, not the mob, one it may attack and that can be taken for an enemy (no ally),
	 * within its follow range and, where that is asked, in its sight.
	 */
	protected boolean canTarget(LivingEntity target, boolean inSight) {
		double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
		return target != null && target != mob && target.isAlive() && target.level() == mob.level()
				&& mob.canAttack(target) && target.canBeSeenAsEnemy() && !mob.isAlliedTo(target)
				&& mob.distanceToSqr(target) <= range * range && (!inSight || mob.getSensing().hasLineOfSight(target));
	}
}
