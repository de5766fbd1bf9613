// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.target.TargetGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
	protected final Mob mob;
	protected final boolean mustSee;

	public TargetGoal(Mob mob, boolean mustSee) {
		this.mob = mob;
		this.mustSee = mustSee;
	}
}
