// Stand-in for Minecraft (net.minecraft.world.entity.ai.util.DefaultRandomPos): only the members this mod calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
	public static Vec3 getPos(PathfinderMob mob, int radius, int verticalRange) {
		return null;
	}

	public static Vec3 getPosAway(PathfinderMob mob, int radius, int verticalRange, Vec3 avoid) {
		return null;
	}

}
