// Stand-in for Minecraft (net.minecraft.world.entity.InterpolationHandler): only the members this mod calls.
package net.minecraft.world.entity;

public class InterpolationHandler {
	/**
	 * Always false in this stub; Minecraft answers true while steps remain.
	 */
	public boolean hasActiveInterpolation() {
		return false;
	}

	public void interpolate() {
	}
}
