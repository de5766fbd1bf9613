// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.MobEffectEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobEffectEvent extends LivingEvent {
	private final MobEffectInstance effectInstance;

	protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
		super(entity);
		this.effectInstance = effectInstance;
	}

	public MobEffectInstance getEffectInstance() {
		return effectInstance;
	}

	public static class Added extends MobEffectEvent {
		private final Entity source;

		public Added(LivingEntity entity, MobEffectInstance effectInstance, Entity source) {
			super(entity, effectInstance);
			this.source = source;
		}

		public Entity getEffectSource() {
			return source;
		}
	}

	public static class Expired extends MobEffectEvent {
		public Expired(LivingEntity entity, MobEffectInstance effectInstance) {
			super(entity, effectInstance);
		}
	}

	public static class Applicable extends MobEffectEvent {
		public enum Result {
			DO_NOT_APPLY
		}

		private final Entity source;
		/**
		 * Starts null here; NeoForge starts at DEFAULT and also offers APPLY.
		 */
		private Result result;

		public Applicable(LivingEntity entity, MobEffectInstance effectInstance, Entity source) {
			super(entity, effectInstance);
			this.source = source;
		}

		public Entity getEffectSource() {
			return source;
		}

		public Result getResult() {
			return result;
		}

		public void setResult(Result result) {
			this.result = result;
		}
	}
}
