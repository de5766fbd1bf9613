// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.LookAtPlayerGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal {
}
