// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingDamageEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public abstract class LivingDamageEvent extends LivingEvent {
	private final DamageContainer container;

	protected LivingDamageEvent(LivingEntity entity, DamageContainer container) {
		super(entity);
		this.container = container;
	}

	protected DamageContainer getContainer() {
		return container;
	}

	public DamageSource getSource() {
		return container.getSource();
	}

	public float getOriginalDamage() {
		return container.getOriginalDamage();
	}

	public float getNewDamage() {
		return container.getNewDamage();
	}

	public float getHealthDamage() {
		return container.getNewDamage();
	}

	public static class Pre extends LivingDamageEvent {
		public Pre(LivingEntity entity, DamageContainer container) {
			super(entity, container);
		}

		public void setNewDamage(float damage) {
			getContainer().setNewDamage(damage);
		}
	}

	public static class Post extends LivingDamageEvent {
		public Post(LivingEntity entity, DamageContainer container) {
			super(entity, container);
		}

		public float getInflictedDamage() {
			return getNewDamage();
		}
	}
}
