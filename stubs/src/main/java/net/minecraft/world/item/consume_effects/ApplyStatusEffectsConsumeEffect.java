// Stand-in for Minecraft (net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect): only the members this mod calls.
package net.minecraft.world.item.consume_effects;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public record ApplyStatusEffectsConsumeEffect(List<MobEffectInstance> effects, float probability) implements ConsumeEffect {
	public ApplyStatusEffectsConsumeEffect(MobEffectInstance effect) { this(List.of(effect), 1.0f); }
}
