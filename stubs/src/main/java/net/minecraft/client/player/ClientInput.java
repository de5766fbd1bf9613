// Stand-in for Minecraft (net.minecraft.client.player.ClientInput): only the members this mod calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
	public Input keyPresses = new Input(false, false, false, false, false, false, false);
	protected Vec2 moveVector = new Vec2(0f, 0f);

	/** Reads this tick's movement; a bare input moves nothing. */
	public void tick() {
	}

	public boolean hasForwardImpulse() {
		return moveVector.y > 1.0E-5F;
	}
}
