// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingSwapItemsEvent extends LivingEvent {
	protected LivingSwapItemsEvent(LivingEntity entity) {
		super(entity);
	}

	public static class Hands extends LivingSwapItemsEvent implements ICancellableEvent {
		public Hands(LivingEntity entity) {
			super(entity);
		}
	}
}
