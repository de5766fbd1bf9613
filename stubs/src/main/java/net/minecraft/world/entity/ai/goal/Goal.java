// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.Goal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class Goal {
	public static class Flag {
	}
}
