// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.GoalSelector): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
	private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

	public void addGoal(int priority, Goal goal) {
		availableGoals.add(new WrappedGoal(priority, goal));
	}

	/** Those goals go; one that is running stops first. */
	public void removeAllGoals(Predicate<Goal> filter) {
		for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
			if (!filter.test(wrapped.getGoal())) continue;
			if (wrapped.isRunning()) wrapped.stop();
			availableGoals.remove(wrapped);
		}
	}

	public Set<WrappedGoal> getAvailableGoals() {
		return availableGoals;
	}

	/**
	 * One AI step. On a full step: running goals that can't go on stop; then, by priority, each idle goal that can
	 * start does, unless a running goal of the same or a higher priority holds one of its flags (those of a lower
	 * priority give their flags up and stop); then every running goal ticks. Between full steps only the running
	 * goals that ask to be ticked every tick do.
	 */
	public void tick(boolean full) {
		List<WrappedGoal> goals = new ArrayList<>(availableGoals);
		goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
		if (full) {
			for (WrappedGoal goal : goals)
				if (goal.isRunning() && !goal.canContinueToUse()) goal.stop();
			for (WrappedGoal goal : goals) {
				if (goal.isRunning() || !availableGoals.contains(goal) || blocked(goals, goal) || !goal.canUse()) continue;
				for (WrappedGoal other : goals)
					if (other.isRunning() && shareFlag(other, goal)) other.stop();
				goal.start();
			}
		}
		for (WrappedGoal goal : goals)
			if (goal.isRunning() && (full || goal.requiresUpdateEveryTick())) goal.tick();
	}

	private static boolean blocked(List<WrappedGoal> goals, WrappedGoal goal) {
		for (WrappedGoal other : goals)
			if (other.isRunning() && other.getPriority() <= goal.getPriority() && shareFlag(other, goal)) return true;
		return false;
	}

	private static boolean shareFlag(WrappedGoal a, WrappedGoal b) {
		for (Goal.Flag flag : a.getFlags())
			if (b.getFlags().contains(flag)) return true;
		return false;
	}
}
