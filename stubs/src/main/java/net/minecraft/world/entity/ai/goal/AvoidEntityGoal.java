// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.AvoidEntityGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
	protected final PathfinderMob mob;
	protected final Class<T> avoidClass;
	protected final float maxDist;
	private final double walkSpeedModifier;
	private final double sprintSpeedModifier;
	private final Predicate<LivingEntity> predicateOnAvoidEntity;

	public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier, double sprintSpeedModifier, Predicate<LivingEntity> predicateOnAvoidEntity) {
		this.mob = mob;
		this.avoidClass = avoidClass;
		this.maxDist = maxDist;
		this.walkSpeedModifier = walkSpeedModifier;
		this.sprintSpeedModifier = sprintSpeedModifier;
		this.predicateOnAvoidEntity = predicateOnAvoidEntity;
	}
}
