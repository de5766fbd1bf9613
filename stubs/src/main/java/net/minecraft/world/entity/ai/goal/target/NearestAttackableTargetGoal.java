// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
	protected final Class<T> targetType;
	private final TargetingConditions.Selector selector;

	public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
		this(mob, targetType, mustSee, null);
	}

	public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, TargetingConditions.Selector selector) {
		super(mob, mustSee);
		this.targetType = targetType;
		this.selector = selector;
	}

	/** The nearest body of its class within the mob's follow range that the selector accepts and the mob may target. */
	@Override
	public boolean canUse() {
		// Minecraft searches one step in ten by default; this stub searches every step.
		if (!(mob.level() instanceof ServerLevel level)) return false;
		double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
		targetMob = null;
		double best = range * range;
		for (T t : level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range), e -> true)) {
			double d = mob.distanceToSqr(t);
			if (d <= best && (selector == null || selector.test(t, level)) && canTarget(t, mustSee)) {
				targetMob = t;
				best = d;
			}
		}
		return targetMob != null;
	}
}
