package com.melberel.jjk.sorcerer;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.HeavenlyRestriction;
import com.melberel.jjk.entity.curse.Morph;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Grade-scaled base-kit body for awakened, non-mob sorcerers. Modifiers persist by
 * id, so this reapplies on a steady tick; {@link #health} moves with level via
 * {@link #HEALTH_PER_NOTCH}.
 */
public final class GradeBody {
    public static final Identifier HEALTH_ID = JJK.id("grade_health");
    public static final Identifier ARMOR_ID = JJK.id("grade_armor");
    public static final Identifier TOUGHNESS_ID = JJK.id("grade_toughness");

    // Per-grade base, indexed by grade ordinal. Ungraded contributes nothing.
    private static final double[] HEALTH = {0, 0, 4, 8, 12, 16, 20, 24};
    private static final double[] ARMOR = {0, 1, 4, 7, 10, 13, 17, 19};
    private static final double[] TOUGHNESS = {0, 0, 0, 1, 2, 3, 4, 5};
    // Health gained per level above the first, rounded to a tenth.
    public static final double HEALTH_PER_NOTCH = 0.02;

    public static double health(SorcererData data) {
        // Example at level 51: 0.02 * 50 * 10 rounds to 10, giving a flat 1.0 added to the grade
        // base. Level 1 adds nothing, and the index assumes the grade ordinal stays within the
        // eight table entries.
        return active(data) ? HEALTH[data.grade().ordinal()] + Math.round(HEALTH_PER_NOTCH * (data.level() - 1) * 10) / 10.0 : 0;
    }

    public static double armor(SorcererData data) {
        return active(data) ? ARMOR[data.grade().ordinal()] : 0;
    }

    public static double toughness(SorcererData data) {
        return active(data) ? TOUGHNESS[data.grade().ordinal()] : 0;
    }

    private static boolean active(SorcererData data) {
        // Being awakened is not enough. Heavenly restricted sorcerers, mobs and a worn morph all
        // get zero, which makes set() remove every grade modifier.
        return data.awakened() && !data.heavenly() && !data.mob() && !Morph.worn(data);
    }

    /** Reapplies the body once every 20 ticks. */
    public static void tick(ServerPlayer player, SorcererData data) {
        // Modifiers keep their ids between calls, so reapplying on a slow cadence only corrects
        // drift. The age multiple of 20 spreads the work thinly.
        if (data.age % 20 == 0) {
            apply(player, data);
        }
    }

    /** Sets each base modifier, then tops up a raised health cap or clamps to a lowered one. */
    public static void apply(ServerPlayer player, SorcererData data) {
        // This is read before any modifier changes, so the top-up below can measure the net gain.
        // That gain includes the traits and the heavenly restriction.
        double beforeMax = player.getMaxHealth();
        set(player, Attributes.MAX_HEALTH, HEALTH_ID, health(data));
        set(player, Attributes.ARMOR, ARMOR_ID, armor(data));
        set(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, toughness(data));
        // Traits and the restriction run before afterMax is read, so their health modifiers count
        // toward the same top-up and clamp.
        traits(player, data);
        HeavenlyRestriction.apply(player, data);
        // A health-cap increase tops you up by the gain for free.
        double afterMax = player.getMaxHealth();
        // When a dead player's cap rises they are not healed. The gain is capped at the new
        // maximum. Example: health 15 of 20, cap raised to 24, gives 19.
        if (afterMax > beforeMax && player.isAlive()) {
            player.setHealth((float) Math.min(afterMax, player.getHealth() + (afterMax - beforeMax)));
        }
        // This runs even when the cap did not move, so health left above a lowered cap (20 to 16)
        // is always pulled down.
        if (player.getHealth() > afterMax) {
            player.setHealth((float) afterMax);
        }
    }

    // Innate body traits - each to its own id, beside the base kit, off the trait flags.
    private static final Identifier T_VESSEL_HIT = JJK.id("trait_vessel_strength");
    private static final Identifier T_VESSEL_HP = JJK.id("trait_vessel_health");
    private static final Identifier T_VESSEL_SPEED = JJK.id("trait_vessel_speed");
    private static final Identifier T_HIT = JJK.id("trait_heavy_hitter");
    private static final Identifier T_SKIN = JJK.id("trait_thick_skin");
    private static final Identifier T_SPEED = JJK.id("trait_light_feet");
    private static final Identifier T_FALL = JJK.id("trait_light_feet_fall");
    private static final Identifier T_AIR = JJK.id("trait_deep_breath");
    private static final Identifier T_HEART = JJK.id("trait_sturdy_frame");
    private static final Identifier T_REACH = JJK.id("trait_long_reach");
    private static final Identifier T_REACH_B = JJK.id("trait_long_reach_block");
    private static final Identifier T_LUCK = JJK.id("trait_fortunate");
    private static final Identifier T_STEP = JJK.id("trait_sure_footed");
    private static final Identifier T_JUMP = JJK.id("trait_spring_legs");

    private static void traits(ServerPlayer player, SorcererData data) {
        set(player, Attributes.ATTACK_DAMAGE, T_HIT, data.has(Trait.HEAVY_HITTER) ? 1.5 : 0);
        boolean vessel = data.has(Trait.SUKUNAS_VESSEL);
        set(player, Attributes.ATTACK_DAMAGE, T_VESSEL_HIT, vessel ? 2.0 + 0.1 * Math.min(20, data.fingers()) : 0);
        set(player, Attributes.MAX_HEALTH, T_VESSEL_HP, vessel ? 4.0 : 0);
        // A multiplier on base speed, so 0.05 is +5% of base. The Light Feet multiplier sits in
        // its own slot and adds to it separately.
        setMul(player, Attributes.MOVEMENT_SPEED, T_VESSEL_SPEED, vessel ? 0.05 : 0);
        set(player, Attributes.ARMOR, T_SKIN, data.has(Trait.THICK_SKIN) ? 2.0 : 0);
        setMul(player, Attributes.MOVEMENT_SPEED, T_SPEED, data.has(Trait.LIGHT_FEET) ? 0.06 : 0);
        set(player, Attributes.SAFE_FALL_DISTANCE, T_FALL, data.has(Trait.LIGHT_FEET) ? 2.0 : 0);
        set(player, Attributes.OXYGEN_BONUS, T_AIR, data.has(Trait.DEEP_BREATH) ? 2.0 : 0);
        set(player, Attributes.MAX_HEALTH, T_HEART, data.has(Trait.STURDY_FRAME) ? 4.0 : 0);
        set(player, Attributes.ENTITY_INTERACTION_RANGE, T_REACH, data.has(Trait.LONG_REACH) ? 0.5 : 0);
        set(player, Attributes.BLOCK_INTERACTION_RANGE, T_REACH_B, data.has(Trait.LONG_REACH) ? 0.5 : 0);
        set(player, Attributes.LUCK, T_LUCK, data.has(Trait.FORTUNATE) ? 1.0 : 0);
        set(player, Attributes.STEP_HEIGHT, T_STEP, data.has(Trait.SURE_FOOTED) ? 0.5 : 0);
        set(player, Attributes.JUMP_STRENGTH, T_JUMP, data.has(Trait.SPRING_LEGS) ? 0.1 : 0);
    }

    /** Multiplies the attribute base on or off. Keyed by id with a fixed amount, so each of
     *  these held multipliers lives in its own slot and they never compound onto one another. */
    private static void setMul(ServerPlayer player, Holder<Attribute> attribute, Identifier id, double want) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) {
            return;
        }
        // The amount is compared within 1e-6 so an unchanged value is not removed and re-added on
        // every tick.
        AttributeModifier existing = inst.getModifier(id);
        if (want == 0) {
            if (existing != null) {
                inst.removeModifier(id);
            }
        } else if (existing == null || Math.abs(existing.amount() - want) > 1.0e-6) {
            // The old modifier is removed first because adding a modifier whose id is already
            // present is rejected.
            inst.removeModifier(id);
            inst.addPermanentModifier(new AttributeModifier(id, want, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /** Sets an additive base modifier to {@code want}, removing it when zero. */
    private static void set(ServerPlayer player, Holder<Attribute> attribute, Identifier id, double want) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) {
            return;
        }
        AttributeModifier existing = inst.getModifier(id);
        if (want == 0) {
            if (existing != null) {
                inst.removeModifier(id);
            }
        } else if (existing == null || Math.abs(existing.amount() - want) > 1.0e-6) {
            inst.removeModifier(id);
            inst.addPermanentModifier(new AttributeModifier(id, want, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private GradeBody() {
    }
}
