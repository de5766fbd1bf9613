// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.ProjectileImpactEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.ICancellableEvent;

public class ProjectileImpactEvent extends EntityEvent implements ICancellableEvent {
	private final Projectile projectile;
	private final HitResult rayTraceResult;

	public ProjectileImpactEvent(Projectile projectile, HitResult rayTraceResult) {
		super(projectile);
		this.projectile = projectile;
		this.rayTraceResult = rayTraceResult;
	}

	public Projectile getProjectile() {
		return projectile;
	}

	public HitResult getRayTraceResult() {
		return rayTraceResult;
	}
}
