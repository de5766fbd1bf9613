// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingFallEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingFallEvent extends LivingEvent implements ICancellableEvent {
	/**
	 * No setter here; NeoForge lets listeners change the distance.
	 */
	private double distance;
	private float damageMultiplier;

	public LivingFallEvent(LivingEntity entity, double distance, float damageMultiplier) {
		super(entity);
		this.distance = distance;
		this.damageMultiplier = damageMultiplier;
	}

	public double getDistance() {
		return distance;
	}

	public float getDamageMultiplier() {
		return damageMultiplier;
	}

	public void setDamageMultiplier(float damageMultiplier) {
		this.damageMultiplier = damageMultiplier;
	}
}
