// Stand-in for Minecraft (net.minecraft.world.effect.MobEffect): only the members this mod calls.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
	private final MobEffectCategory category;
	private final int color;
	private final List<Modifier> modifiers = new ArrayList<>();

	protected MobEffect(MobEffectCategory category, int color) {
		this.category = category;
		this.color = color;
	}

	public MobEffectCategory getCategory() { return category; }
	public int getColor() { return color; }
	public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
	public boolean isInstantaneous() { return false; }
	/**
	 * Gives null in this stub, unlike Minecraft, where it gives the effect's translated name.
	 */
	public Component getDisplayName() { return null; }

	public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
		modifiers.add(new Modifier(attribute, id, amount, operation));
		return this;
	}

	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

	public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) { return true; }

	public void applyInstantaneousEffect(ServerLevel level, Entity source, Entity indirectSource, LivingEntity entity,
			int amplifier, double scale) {}

	private record Modifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
	}
}
