// Stand-in for Minecraft (net.minecraft.world.item.component.Consumable): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

public record Consumable(float consumeSeconds, ItemUseAnimation animation, Holder<SoundEvent> sound,
		boolean hasConsumeParticles, List<ConsumeEffect> onConsumeEffects) {
	public static Builder builder() { return new Builder(); }

	public static class Builder {
		private float consumeSeconds = 1.6f;
		private ItemUseAnimation animation = ItemUseAnimation.EAT;
		/**
		 * Sound defaults to null here, whereas Minecraft's builder starts with the generic eating
		 * sound.
		 */
		private Holder<SoundEvent> sound;
		private boolean hasConsumeParticles = true;
		private final List<ConsumeEffect> onConsumeEffects = new ArrayList<>();

		public Builder consumeSeconds(float seconds) { this.consumeSeconds = seconds; return this; }
		public Builder animation(ItemUseAnimation animation) { this.animation = animation; return this; }
		public Builder sound(Holder<SoundEvent> sound) { this.sound = sound; return this; }
		public Builder hasConsumeParticles(boolean particles) { this.hasConsumeParticles = particles; return this; }
		public Builder onConsume(ConsumeEffect effect) { this.onConsumeEffects.add(effect); return this; }
		public Consumable build() { return new Consumable(consumeSeconds, animation, sound, hasConsumeParticles, List.copyOf(onConsumeEffects)); }
	}
}
