// Stand-in for Minecraft (net.minecraft.world.entity.WalkAnimationState): only the members this mod calls.
package net.minecraft.world.entity;

/** A body's walk: how fast its limbs swing (eased toward how fast it moves) and how far along their stride they are. */
public class WalkAnimationState {
	private float speedOld;
	private float speed;
	private float position;
	private float positionScale = 1.0f;

	public float speed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	/** A tick's walk: the speed moves that share of the way to {@code target}, and the stride on by the speed. */
	public void update(float target, float factor, float scale) {
		speedOld = speed;
		speed += (target - speed) * factor;
		position += speed;
		positionScale = scale;
	}

	/** Standing still. */
	public void stop() {
		speedOld = 0.0f;
		speed = 0.0f;
		position = 0.0f;
	}

	public float speed(float partialTick) {
		return speedOld + (speed - speedOld) * partialTick;
	}

	public float position(float partialTick) {
		return (position - speed * (1.0f - partialTick)) * positionScale;
	}
}
