// Stand-in for Minecraft (net.minecraft.client.particle.Particle): only the members this mod calls.
package net.minecraft.client.particle;

import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
	protected final ClientLevel level;
	protected double xo;
	protected double yo;
	protected double zo;
	protected double x;
	protected double y;
	protected double z;
	protected double xd;
	protected double yd;
	protected double zd;
	protected boolean onGround;
	protected boolean hasPhysics = true;
	protected int age;
	protected int lifetime;
	protected float gravity;
	protected float friction = 0.98f;
	protected float bbWidth = 0.6f;
	protected float bbHeight = 1.8f;
	protected final RandomSource random = RandomSource.create();
	private boolean removed;

	protected Particle(ClientLevel level, double x, double y, double z) {
		this.level = level;
		this.x = this.xo = x;
		this.y = this.yo = y;
		this.z = this.zo = z;
	}

	/**
	 * Only ages it; Minecraft's tick also applies gravity, speed and friction.
	 */
	public void tick() {
		xo = x;
		yo = y;
		zo = z;
		if (age++ >= lifetime) remove();
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Moved by that much; with physics, stopped by the blocks of its level: it is on the ground when stopped falling,
	 * and its speed along x or z is lost when stopped there.
	 */
	public void move(double dx, double dy, double dz) {
		if (hasPhysics && (dx != 0 || dy != 0 || dz != 0) && dx * dx + dy * dy + dz * dz < 10000) {
			double w = bbWidth / 2;
			Vec3 moved = Entity.collideBoundingBox(null, new Vec3(dx, dy, dz), new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w),
					level, List.of());
			onGround = moved.y != dy && dy < 0;
			if (moved.x != dx) xd = 0;
			if (moved.z != dz) zd = 0;
			dx = moved.x;
			dy = moved.y;
			dz = moved.z;
		}
		x += dx;
		y += dy;
		z += dz;
	}

	protected void setSize(float width, float height) {
		this.bbWidth = width;
		this.bbHeight = height;
	}

	/**
	 * Always 0; Minecraft reads the light at its position.
	 */
	protected int getLightCoords(float partialTick) {
		return 0;
	}

	public void remove() {
		removed = true;
	}

	public boolean isAlive() {
		return !removed;
	}
}
