// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.Attributes): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** The game's attributes, each with its vanilla default value. */
public final class Attributes {
	public static final Holder<Attribute> ARMOR = Holder.direct(new RangedAttribute("attribute.name.armor", 0.0, -1024.0, 1024.0));
	public static final Holder<Attribute> ARMOR_TOUGHNESS = Holder.direct(new RangedAttribute("attribute.name.armor_toughness", 0.0, -1024.0, 1024.0));
	public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new RangedAttribute("attribute.name.attack_damage", 2.0, -1024.0, 1024.0));
	public static final Holder<Attribute> ATTACK_KNOCKBACK = Holder.direct(new RangedAttribute("attribute.name.attack_knockback", 0.0, -1024.0, 1024.0));
	public static final Holder<Attribute> ATTACK_SPEED = Holder.direct(new RangedAttribute("attribute.name.attack_speed", 4.0, -1024.0, 1024.0));
	public static final Holder<Attribute> BLOCK_BREAK_SPEED = Holder.direct(new RangedAttribute("attribute.name.block_break_speed", 1.0, -1024.0, 1024.0));
	public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = Holder.direct(new RangedAttribute("attribute.name.block_interaction_range", 4.5, -1024.0, 1024.0));
	public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = Holder.direct(new RangedAttribute("attribute.name.entity_interaction_range", 3.0, -1024.0, 1024.0));
	public static final Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = Holder.direct(new RangedAttribute("attribute.name.explosion_knockback_resistance", 0.0, -1024.0, 1024.0));
	public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = Holder.direct(new RangedAttribute("attribute.name.fall_damage_multiplier", 1.0, -1024.0, 1024.0));
	public static final Holder<Attribute> FLYING_SPEED = Holder.direct(new RangedAttribute("attribute.name.flying_speed", 0.4, -1024.0, 1024.0));
	public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new RangedAttribute("attribute.name.follow_range", 32.0, -1024.0, 1024.0));
	public static final Holder<Attribute> GRAVITY = Holder.direct(new RangedAttribute("attribute.name.gravity", 0.08, -1024.0, 1024.0));
	public static final Holder<Attribute> JUMP_STRENGTH = Holder.direct(new RangedAttribute("attribute.name.jump_strength", 0.42, -1024.0, 1024.0));
	public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new RangedAttribute("attribute.name.knockback_resistance", 0.0, -1024.0, 1024.0));
	public static final Holder<Attribute> LUCK = Holder.direct(new RangedAttribute("attribute.name.luck", 0.0, -1024.0, 1024.0));
	public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new RangedAttribute("attribute.name.max_health", 20.0, -1024.0, 1024.0));
	public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new RangedAttribute("attribute.name.movement_speed", 0.7, -1024.0, 1024.0));
	public static final Holder<Attribute> OXYGEN_BONUS = Holder.direct(new RangedAttribute("attribute.name.oxygen_bonus", 0.0, -1024.0, 1024.0));
	public static final Holder<Attribute> SAFE_FALL_DISTANCE = Holder.direct(new RangedAttribute("attribute.name.safe_fall_distance", 3.0, -1024.0, 1024.0));
	public static final Holder<Attribute> SCALE = Holder.direct(new RangedAttribute("attribute.name.scale", 1.0, -1024.0, 1024.0));
	public static final Holder<Attribute> STEP_HEIGHT = Holder.direct(new RangedAttribute("attribute.name.step_height", 0.6, -1024.0, 1024.0));
	public static final Holder<Attribute> TEMPT_RANGE = Holder.direct(new RangedAttribute("attribute.name.tempt_range", 10.0, -1024.0, 1024.0));
	public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = Holder.direct(new RangedAttribute("attribute.name.water_movement_efficiency", 0.0, -1024.0, 1024.0));
}
