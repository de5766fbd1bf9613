// Stand-in for Minecraft (net.minecraft.world.level.ServerExplosion): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

/**
 * Only holds the level, damage source, centre and radius; the game's one also runs the blast
 * itself.
 */
public class ServerExplosion implements Explosion {
	private final ServerLevel level;
	private final DamageSource damageSource;
	private final Vec3 center;
	private final float radius;

	public ServerExplosion(ServerLevel level, DamageSource damageSource, Vec3 center, float radius) {
		this.level = level;
		this.damageSource = damageSource;
		this.center = center;
		this.radius = radius;
	}

	@Override
	public DamageSource getDamageSource() {
		return damageSource;
	}

	@Override
	public Vec3 center() {
		return center;
	}

	@Override
	public float radius() {
		return radius;
	}
}
