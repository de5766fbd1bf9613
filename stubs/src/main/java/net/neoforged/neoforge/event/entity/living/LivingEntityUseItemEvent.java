// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
	private final ItemStack item;
	private final int duration;

	protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item, int duration) {
		super(entity);
		this.item = item;
		this.duration = duration;
	}

	public ItemStack getItem() {
		return item;
	}

	public static class Start extends LivingEntityUseItemEvent implements ICancellableEvent {
		public Start(LivingEntity entity, ItemStack item, int duration) {
			super(entity, item, duration);
		}
	}

	public static class Finish extends LivingEntityUseItemEvent {

		/**
		 * The result is dropped here; NeoForge's Finish event keeps it and lets listeners replace
		 * it.
		 */
		public Finish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
			super(entity, item, duration);
		}
	}
}
