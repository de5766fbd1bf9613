// Stand-in for Minecraft (net.minecraft.world.entity.WalkAnimationState): only the members this mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
	private float speed;
	private float position;

	public float speed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float speed(float partialTick) {
		return speed;
	}

	public float position(float partialTick) {
		return position;
	}
}
