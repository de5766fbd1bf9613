// Stand-in for Minecraft (net.minecraft.world.entity.ai.util.DefaultRandomPos): only the members this mod calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Spots to walk to, on the mob's own level (no path finding, so not checked for ground). */
public final class DefaultRandomPos {
	/** A random spot within the radius around it. */
	public static Vec3 getPos(PathfinderMob mob, int radius, int verticalRange) {
		double angle = mob.getRandom().nextDouble() * Math.PI * 2, d = mob.getRandom().nextDouble() * radius;
		// Never null here; Minecraft gives null when no walkable spot is found.
		return mob.position().add(Math.cos(angle) * d, 0, Math.sin(angle) * d);
	}

	/** A spot the radius away from it, on the side away from {@code avoid} (a little to either side). */
	public static Vec3 getPosAway(PathfinderMob mob, int radius, int verticalRange, Vec3 avoid) {
		Vec3 away = mob.position().subtract(avoid).horizontal();
		double angle = away.lengthSqr() < 1.0E-4 ? mob.getRandom().nextDouble() * Math.PI * 2
				: Math.atan2(away.z, away.x) + (mob.getRandom().nextDouble() - 0.5) * Math.PI / 2;
		return mob.position().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
	}

}
