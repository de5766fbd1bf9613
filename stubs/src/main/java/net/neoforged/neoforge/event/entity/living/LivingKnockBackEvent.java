// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingKnockBackEvent extends LivingEvent implements ICancellableEvent {
	private float strength;

	/**
	 * The ratios are dropped here; NeoForge keeps them.
	 */
	public LivingKnockBackEvent(LivingEntity entity, float strength, double ratioX, double ratioZ) {
		super(entity);
		this.strength = strength;
	}

	public float getStrength() {
		return strength;
	}
}
