// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.FlyingPathNavigation): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FlyingPathNavigation extends PathNavigation {
	public FlyingPathNavigation(Mob mob, Level level) {
		super(mob, level);
	}

	/** A flyer is there within a block (or half its width) of the spot, up and down as well. */
	@Override
	protected boolean reached(Vec3 spot) {
		double reach = Math.max(1.0, mob.getBbWidth() / 2);
		return mob.position().distanceToSqr(spot) < reach * reach;
	}
}
