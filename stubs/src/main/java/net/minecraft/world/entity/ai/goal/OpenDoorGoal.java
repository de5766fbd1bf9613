// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.OpenDoorGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class OpenDoorGoal {
}
