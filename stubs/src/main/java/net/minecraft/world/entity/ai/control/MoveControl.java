// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.MoveControl): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * What the mob was told this step: walk to a spot (it faces it and walks forward; against a wall or below a spot
 * higher up, it jumps) or strafe; each lasts one step, told anew each step.
 */
public class MoveControl {
	protected final Mob mob;
	protected double wantedX;
	protected double wantedY;
	protected double wantedZ;
	protected double speedModifier;
	protected float strafeForwards;
	protected float strafeRight;
	protected boolean moving;
	protected boolean strafing;

	public MoveControl(Mob mob) {
		this.mob = mob;
	}

	public void setWantedPosition(double x, double y, double z, double speed) {
		this.wantedX = x;
		this.wantedY = y;
		this.wantedZ = z;
		this.speedModifier = speed;
		this.moving = true;
		this.strafing = false;
	}

	public void strafe(float forwards, float right) {
		this.strafeForwards = forwards;
		this.strafeRight = right;
		this.speedModifier = 0.5;
		this.strafing = true;
		this.moving = false;
	}

	public void tick() {
		float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
		mob.xxa = 0.0f;
		mob.zza = 0.0f;
		if (strafing) {
			mob.zza = strafeForwards * speed;
			mob.xxa = strafeRight * speed;
		} else if (moving) {
			double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
			if (dx * dx + dz * dz > 1.0E-6) {
				// Faces the spot at once; Minecraft turns the body at most 90 degrees a step.
				mob.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f);
				mob.yBodyRot = mob.getYRot();
				mob.zza = speed;
			}
			if (mob.onGround() && (mob.horizontalCollision || dy > 0.6 && dx * dx + dz * dz < Math.max(1.0, mob.getBbWidth() * mob.getBbWidth())))
				mob.getJumpControl().jump();
		}
		moving = false;
		strafing = false;
	}
}
