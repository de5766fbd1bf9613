// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.WrappedGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
}
