package com.melberel.jjk.sorcerer;

import com.melberel.jjk.ability.HeavenlyRestriction;
import com.melberel.jjk.entity.curse.Morph;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** Grade reinforcement: incoming damage on a player is divided so the body takes hits as if it had
 * the effective health of its stat level, with the grade armor/toughness term solved on top. */
public final class Reinforcement
{
    /** effectiveHealth curve: power → effective HP, linear between milestones (constant beyond the ends). */
    private static final float[] LEVELS =
        {1f, 5f, 10f, 15f, 20f, 30f, 40f, 62f};

    /**
     * Same length as LEVELS and paired by index; values are effective HP at those stat levels.
     */
    private static final float[] HEALTH =
        {30f, 45f, 80f, 130f, 200f, 450f, 650f, 760f};

    /** Effective health for a stat level. */
    public static float effectiveHealth(float level)
    {
        if (level <= LEVELS[0])
            return HEALTH[0];
        for (int i = 1; i < LEVELS.length; i++)
            if (level <= LEVELS[i])
            {
                // Stat level 25 gives t = 0.5, so 200 + 250*0.5 = 325 HP.
                float t = (level - LEVELS[i - 1]) / (LEVELS[i] - LEVELS[i - 1]);
                return HEALTH[i - 1] + (HEALTH[i] - HEALTH[i - 1]) * t;
            }
        // Capped: stat levels past 62 get no more effective HP.
        return HEALTH[HEALTH.length - 1];
    }

    /** The damage divisor for this body (1 = no scaling); morphed bodies are not scaled. */
    public static float divisor(Player player, SorcererData d)
    {
        if (Morph.worn(d))
            return 1f;
        // The divisor never drops below 1, so this never raises damage; with 200 effective HP and
        // 20 body HP, damage is divided by 10.
        return Math.max(1f, effectiveHealth(d.statLevel()) / Math.max(1f, bodyHealth(player, d)));
    }

    /** The body's health figure: base max health + grade + Heavenly Restriction bonus. */
    public static float bodyHealth(Player player, SorcererData d)
    {
        return (float) (player.getAttributeBaseValue(Attributes.MAX_HEALTH)
            + GradeBody.health(d) + HeavenlyRestriction.healthBonus(d));
    }

    /** Scales {@code amount} by the divisor, then raises the raw hit so that, after the full armor,
     * it lands as it would with the grade armor/toughness removed — never below the scaled value. */
    public static float reduce(Player player, SorcererData d, DamageSource source, float amount)
    {
        // Zero/negative hits and damage that ignores invulnerability are passed through unscaled.
        if (amount <= 0f || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return amount;
        float target = amount / divisor(player, d);
        double bonusArmor = GradeBody.armor(d);
        double bonusTough = GradeBody.toughness(d);
        // Armor-bypassing damage never meets armor, so the divided value is already final.
        if (bonusArmor <= 0 && bonusTough <= 0 || source.is(DamageTypeTags.BYPASSES_ARMOR))
            return target; // no grade armor to account for
        float armor = player.getArmorValue();
        float tough = (float) player.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        // Clamped at 0 in case current armor is below the grade bonus.
        float without = (float) Math.max(0, armor - bonusArmor);
        float toughWithout = (float) Math.max(0, tough - bonusTough);
        // The post-armor damage with only the grade contribution removed from armor.
        float wanted = CombatRules.getDamageAfterAbsorb(player, target, source, without, toughWithout);
        float x = target;
        for (int i = 0; i < 4; i++) // iterate toward the raw value whose full-armor result is wanted
        {
            float after = CombatRules.getDamageAfterAbsorb(player, x, source, armor, tough);
            // Stops before dividing by a near-zero post-armor result.
            if (after <= 1e-4f)
                break;
            // Secant-style step toward the raw value whose full-armor outcome equals wanted, never
            // exceeding the original hit.
            x = Math.min(amount, x * wanted / after);
        }
        return Math.max(target, x); // never below the divisor scaling
    }

    private Reinforcement() {}
}
