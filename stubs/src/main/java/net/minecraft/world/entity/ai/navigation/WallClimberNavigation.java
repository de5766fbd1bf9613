// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.WallClimberNavigation): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft, no wall climbing: it steers like ground navigation.
 */
public class WallClimberNavigation extends GroundPathNavigation {
	public WallClimberNavigation(Mob mob, Level level) {
		super(mob, level);
	}
}
