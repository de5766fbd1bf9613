// Stand-in for Minecraft (net.minecraft.client.model.HumanoidModel): only the members this mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T> {
	public static class ArmPose {
	}
}
