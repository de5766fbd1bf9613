// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
	private final Class<?>[] toIgnoreDamage;
	private int timestamp;

	public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
		super(mob, true);
		this.toIgnoreDamage = toIgnoreDamage;
	}

	/** The last one that hurt it, when that hit is new since it last took one up, unless of a class it ignores. */
	@Override
	public boolean canUse() {
		LivingEntity attacker = mob.getLastHurtByMob();
		if (attacker == null || mob.getLastHurtByMobTimestamp() == timestamp) return false;
		for (Class<?> ignored : toIgnoreDamage)
			if (ignored.isInstance(attacker)) return false;
		return canTarget(attacker, false);
	}

	@Override
	public void start() {
		targetMob = mob.getLastHurtByMob();
		timestamp = mob.getLastHurtByMobTimestamp();
		super.start();
	}
}
