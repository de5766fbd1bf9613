// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.LookControl): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Where the mob was told to look this step: its head turns there and it looks up or down to it. */
public class LookControl {
	protected final Mob mob;
	protected double wantedX;
	protected double wantedY;
	protected double wantedZ;
	protected boolean looking;

	public LookControl(Mob mob) {
		this.mob = mob;
	}

	public void setLookAt(Vec3 target) {
		setLookAt(target.x, target.y, target.z);
	}

	public void setLookAt(Vec3 target, float yMaxRotSpeed, float xMaxRotAngle) {
		setLookAt(target.x, target.y, target.z, yMaxRotSpeed, xMaxRotAngle);
	}

	public void setLookAt(Entity entity) {
		setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
	}

	public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
		setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
	}

	public void setLookAt(double x, double y, double z) {
		setLookAt(x, y, z, 10.0f, 40.0f);
	}

	/**
	 * The turn limits are ignored: the head snaps to the target in one tick, where Minecraft turns
	 * it by at most those limits each tick.
	 */
	public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
		this.wantedX = x;
		this.wantedY = y;
		this.wantedZ = z;
		this.looking = true;
	}

	public void tick() {
		if (!looking) return;
		looking = false;
		double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
		double flat = Math.sqrt(dx * dx + dz * dz);
		if (flat > 1.0E-5) mob.yHeadRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
		if (flat > 1.0E-5 || Math.abs(dy) > 1.0E-5)
			mob.setXRot(Math.max(-mob.getMaxHeadXRot(), Math.min(mob.getMaxHeadXRot(), (float) -Math.toDegrees(Math.atan2(dy, flat)))));
	}
}
