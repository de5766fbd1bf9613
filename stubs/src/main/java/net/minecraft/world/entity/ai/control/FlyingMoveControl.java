// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.FlyingMoveControl): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A flyer told to go somewhere flies there without gravity, rising or sinking to it; left alone it hovers or drops. */
public class FlyingMoveControl extends MoveControl {
	private final int maxTurn;
	private final boolean hoversInPlace;

	public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
		super(mob);
		this.maxTurn = maxTurn;
		this.hoversInPlace = hoversInPlace;
	}

	@Override
	public void tick() {
		if (!moving) {
			if (!hoversInPlace && !strafing) mob.setNoGravity(false);
			mob.yya = 0.0f;
			super.tick();
			return;
		}
		moving = false;
		mob.setNoGravity(true);
		double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
		float speed = (float) (speedModifier * mob.getAttributeValue(mob.onGround() ? Attributes.MOVEMENT_SPEED : Attributes.FLYING_SPEED));
		mob.xxa = 0.0f;
		mob.zza = 0.0f;
		mob.yya = 0.0f;
		if (dx * dx + dz * dz > 1.0E-6) {
			// Turns at once, ignoring maxTurn; Minecraft limits each step's turn to it.
			mob.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f);
			mob.yBodyRot = mob.getYRot();
			mob.zza = speed;
		}
		if (Math.abs(dy) > 1.0E-3) mob.yya = (float) (Math.signum(dy) * Math.min(speed, Math.abs(dy)));
	}
}
