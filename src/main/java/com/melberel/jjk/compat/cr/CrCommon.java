/*
 * Connects this mod to Combat Roll on the server side. init hooks CombatRollCompat::onRoll into
 * the roll-start event, and rollTicks reads the configured roll length. recharge and
 * setRechargeBonus read and adjust the player's recharge attribute through a single modifier keyed
 * by RECHARGE_BONUS. Both attribute methods first check that the attribute holder and the player's
 * instance exist, and otherwise return -1 or do nothing.
 */
package com.melberel.jjk.compat.cr;

import com.melberel.jjk.JJK;
import com.melberel.jjk.compat.CombatRollCompat;

import net.combat_roll.CombatRollMod;
import net.combat_roll.api.CombatRoll;
import net.combat_roll.api.event.ServerSideRollEvents;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Optional Combat Roll contact, common code.
 */
public final class CrCommon {

    /**
     * A fixed id lets setRechargeBonus find and remove the same modifier it added, so the player
     * carries at most one copy.
     */
    private static final Identifier RECHARGE_BONUS = JJK.id("combat_roll_recharge");

    private CrCommon() {
    }

    public static void init() {
        ServerSideRollEvents.PLAYER_START_ROLLING.register(CombatRollCompat::onRoll);
    }

    public static int rollTicks() {
        // Returns 8 when Combat Roll has no config loaded; a configured duration of 0 or below is
        // clamped up to 1.
        return CombatRollMod.config != null ? Math.max(1, CombatRollMod.config.roll_duration) : 8;
    }

    /** The player's roll recharge attribute value, or -1 when the attribute is unavailable. */
    public static double recharge(ServerPlayer player) {
        Holder<Attribute> recharge = CombatRoll.Attributes.RECHARGE.entry;

        return recharge == null || player.getAttribute(recharge) == null ? -1.0 : player.getAttributeValue(recharge);
    }

    /**
     * Adds or removes the transient recharge modifier. Idempotent: nothing changes when the
     * modifier is already in the requested state.
     */
    public static void setRechargeBonus(ServerPlayer player, boolean on, double bonus) {
        Holder<Attribute> recharge = CombatRoll.Attributes.RECHARGE.entry;

        if (recharge == null) {
            return;
        }

        AttributeInstance inst = player.getAttribute(recharge);

        if (inst == null) {
            return;
        }

        // A repeat call in the same state is a no-op, so a new bonus value takes effect only after
        // the modifier is turned off and on again.
        boolean has = inst.getModifier(RECHARGE_BONUS) != null;

        if (on && !has) {
            // ADD_MULTIPLIED_BASE adds bonus times the base value, so a base of 10 with a bonus of
            // 0.5 gives 15.
            inst.addTransientModifier(new AttributeModifier(
                    RECHARGE_BONUS, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        } else if (!on && has) {
            inst.removeModifier(RECHARGE_BONUS);
        }
    }

    public static void setInvulnerableTicksForTest(int value) {
        if (CombatRollMod.config != null) CombatRollMod.config.invulnerable_ticks_upon_roll = value;
    }
}
