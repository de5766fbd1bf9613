// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** A flyer strolls through the air: its spot may lie above or below it too. */
public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
	public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speedModifier) {
		super(mob, speedModifier);
	}

	@Override
	protected Vec3 getPosition() {
		Vec3 spot = super.getPosition();
		return spot == null ? null : spot.add(0, mob.getRandom().nextInt(15) - 7, 0);
	}
}
