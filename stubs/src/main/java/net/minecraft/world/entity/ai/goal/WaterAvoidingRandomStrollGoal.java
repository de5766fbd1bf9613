// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal {
}
