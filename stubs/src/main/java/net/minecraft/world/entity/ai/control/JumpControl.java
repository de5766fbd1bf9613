// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.JumpControl): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** A jump asked for this step makes the mob jump (or swim up) on its move. */
public class JumpControl {
	private final Mob mob;
	protected boolean jump;

	public JumpControl(Mob mob) {
		this.mob = mob;
	}

	public void jump() {
		this.jump = true;
	}

	public void tick() {
		mob.setJumping(jump);
		jump = false;
	}
}
