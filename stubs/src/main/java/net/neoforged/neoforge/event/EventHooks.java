// Stand-in for NeoForge (net.neoforged.neoforge.event.EventHooks): only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public final class EventHooks {
	private EventHooks() {
	}

	/** Posts a ProjectileImpactEvent; true when a listener cancelled the impact. */
	public static boolean onProjectileImpact(Projectile projectile, HitResult hit) {
		return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, hit)).isCanceled();
	}
}
