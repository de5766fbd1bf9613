// Stand-in for Minecraft (net.minecraft.world.entity.LinearInterpolationHandler): only the members this mod calls.
package net.minecraft.world.entity;

public class LinearInterpolationHandler extends InterpolationHandler {
	public static InterpolationHandler create(Entity entity, int steps) {
		return new LinearInterpolationHandler();
	}
}
