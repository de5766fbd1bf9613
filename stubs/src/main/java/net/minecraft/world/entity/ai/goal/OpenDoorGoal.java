// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.OpenDoorGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/**
 * Never runs here; the Minecraft goal opens doors in the mob's way.
 */
public class OpenDoorGoal extends Goal {
	private final Mob mob;
	private final boolean closeDoor;

	public OpenDoorGoal(Mob mob, boolean closeDoor) {
		this.mob = mob;
		this.closeDoor = closeDoor;
	}
}
