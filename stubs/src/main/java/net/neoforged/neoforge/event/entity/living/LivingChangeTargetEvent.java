// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
	/**
	 * No setter here; NeoForge lets listeners replace the target.
	 */
	private LivingEntity newTarget;

	public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newTarget) {
		super(entity);
		this.newTarget = newTarget;
	}

	public LivingEntity getNewAboutToBeSetTarget() {
		return newTarget;
	}
}
