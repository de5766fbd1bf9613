// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.WrappedGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** A goal in a selector, with its priority and whether it runs; everything else is the goal's own. */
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

	int getPriority() {
		return priority;
	}

	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public boolean canUse() {
		return goal.canUse();
	}

	@Override
	public boolean canContinueToUse() {
		return goal.canContinueToUse();
	}

	@Override
	public void start() {
		if (isRunning) return;
		isRunning = true;
		goal.start();
	}

	@Override
	public void stop() {
		if (!isRunning) return;
		isRunning = false;
		goal.stop();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return goal.requiresUpdateEveryTick();
	}

	@Override
	public void tick() {
		goal.tick();
	}

	@Override
	public EnumSet<Flag> getFlags() {
		return goal.getFlags();
	}
}
