package com.melberel.jjk.ability;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.Nullable;

/**
 * Heavenly Restriction: permanent attribute bonuses that grow with {@code statLevel}, plus the
 * {@link HeavenlyAbilities} kit.
 */
public final class HeavenlyRestriction {
    private HeavenlyRestriction() {
    }

    public static final float BODY_EXHAUSTION = 0.6F;

    /** Share of the full bonus paid at level 1. */
    public static final double LEVEL1_SHARE = 0.4;

    /** Maps statLevel to a fraction of the full bonus: 0.4 at Lv 1 rising linearly to 1.0 at Lv 40,
     *  then +0.005 per level beyond 40. */
    public static double scale(float level) {
        // Below level 1 p is negative and clamps to 0, keeping the share at 0.4.
        double p = (level - 1F) / 39.0; // statLevel 1..40 → 0..1
        // Example: level 20.5 gives 0.4 + 0.6 × 0.5 = 0.7; level 60 gives 1.0 + 20 × 0.005 = 1.1,
        // with no upper cap.
        return LEVEL1_SHARE + 0.6 * Math.max(0.0, Math.min(1.0, p)) + Math.max(0F, level - 40F) * 0.005;
    }

    /** Health bonus of a non-mob Heavenly Restriction body at its stat level; 0 otherwise. */
    public static double healthBonus(SorcererData d) {
        return d.heavenly() && !d.mob() ? HEALTH.at(d.statLevel()) : 0;
    }

    /** One attribute bonus; {@code full} is the value at scale 1, optionally scaled by {@link #scale}. */
    public record Bonus(Holder<Attribute> attribute, Identifier id, AttributeModifier.Operation op,
                        double full, boolean scaled) {
        /**
         * Unscaled bonuses return full at every level.
         */
        public double at(float statLevel) {
            return scaled ? full * scale(statLevel) : full;
        }
    }

    // Caps scaled through scale(): statLevel 40 pays the listed "full" numbers.
    /** 40 HP at statLevel 40. */
    public static final Bonus HEALTH = new Bonus(Attributes.MAX_HEALTH, JJK.id("hr_health"), AttributeModifier.Operation.ADD_VALUE, 40, true);
    public static final Bonus ARMOR = new Bonus(Attributes.ARMOR, JJK.id("hr_armor"), AttributeModifier.Operation.ADD_VALUE, 18, true);
    public static final Bonus TOUGHNESS = new Bonus(Attributes.ARMOR_TOUGHNESS, JJK.id("hr_toughness"), AttributeModifier.Operation.ADD_VALUE, 7, true);
    /** A speed multiplier on the base value, scaled like the rest. */
    public static final Bonus SPEED = new Bonus(Attributes.MOVEMENT_SPEED, JJK.id("hr_speed"), AttributeModifier.Operation.ADD_MULTIPLIED_BASE, 0.5, true);
    public static final Bonus DAMAGE = new Bonus(Attributes.ATTACK_DAMAGE, JJK.id("hr_damage"), AttributeModifier.Operation.ADD_VALUE, 10, true);
    public static final Bonus JUMP = new Bonus(Attributes.JUMP_STRENGTH, JJK.id("hr_jump"), AttributeModifier.Operation.ADD_VALUE, 0.3, true);
    public static final Bonus KNOCKBACK = new Bonus(Attributes.KNOCKBACK_RESISTANCE, JJK.id("hr_knockback"), AttributeModifier.Operation.ADD_VALUE, 0.8, true);
    public static final Bonus ATTACK_SPEED = new Bonus(Attributes.ATTACK_SPEED, JJK.id("hr_attack_speed"), AttributeModifier.Operation.ADD_VALUE, 1.2, true);
    /** Unscaled: the same step height at every level. */
    public static final Bonus STEP = new Bonus(Attributes.STEP_HEIGHT, JJK.id("hr_step"), AttributeModifier.Operation.ADD_VALUE, 0.5, false);

    public static final Bonus[] BONUSES = {HEALTH, ARMOR, TOUGHNESS, SPEED, DAMAGE, JUMP, KNOCKBACK, ATTACK_SPEED, STEP};

    /** Modifier ids no longer granted — stripped on every {@link #apply} so old bodies shed them. */
    private static final Identifier[] RETIRED = { JJK.id("hr_fall") };

    /** Brings every bonus modifier in line with the body's state: added or updated for an awakened
     *  non-mob Heavenly Restriction body, removed otherwise. */
    public static void apply(ServerPlayer sp, SorcererData d) {
        boolean hr = d.heavenly() && d.awakened() && !d.mob();
        for (Bonus b : BONUSES) {
            AttributeInstance in = sp.getAttribute(b.attribute());
            if (in == null) continue;
            double value = hr ? b.at(d.statLevel()) : 0;
            AttributeModifier cur = in.getModifier(b.id());
            // A zero value, including every bonus of a body that doesn't qualify, removes the
            // modifier rather than storing one of zero.
            if (value == 0) {
                if (cur != null) in.removeModifier(b.id());
            } else if (cur == null || Math.abs(cur.amount() - value) > 1.0E-6 || cur.operation() != b.op()) {
                in.removeModifier(b.id());
                in.addPermanentModifier(new AttributeModifier(b.id(), value, b.op()));
            }
        }
        // Sweep retired modifiers; removal is guarded by presence.
        for (Identifier id : RETIRED) {
            // Retired ids are only looked up on the safe-fall attribute.
            AttributeInstance in = sp.getAttribute(Attributes.SAFE_FALL_DISTANCE);
            if (in != null && in.getModifier(id) != null) in.removeModifier(id);
        }
        if (!hr) {
            HeavenlyAbilities.clear(sp, d);
        }
    }

    /** Periodic hook: the kit's own ticking, then clamping health down to the current max. */
    public static void tick(ServerPlayer sp, SorcererData d) {
        if (d.heavenly()) {
            HeavenlyAbilities.tick(sp, d);
        }
        // Every 20 ticks, current health above a shrunken max is cut back down.
        if (d.age % 20 == 0 && d.heavenly() && sp.getHealth() > sp.getMaxHealth()) {
            sp.setHealth(sp.getMaxHealth());
        }
    }

    /** True for any living entity with Heavenly Restriction. */
    public static boolean isHeavenly(@Nullable Entity entity) {
        return entity instanceof LivingEntity le && le.hasData(ModAttachments.SORCERER)
                && le.getData(ModAttachments.SORCERER).heavenly();
    }
}
