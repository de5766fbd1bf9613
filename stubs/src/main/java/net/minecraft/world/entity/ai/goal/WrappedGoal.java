// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.WrappedGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {
	private final Goal goal;
	private final int priority;
	private boolean isRunning;

	public WrappedGoal(int priority, Goal goal) {
		this.priority = priority;
		this.goal = goal;
	}

	public Goal getGoal() {
		return goal;
	}

	public boolean isRunning() {
		return isRunning;
	}
}
