/*
 * Scales down the hunger exhaustion a player builds up when HeavenlyRestriction marks them as
 * heavenly.
 */
package com.melberel.jjk.mixin;

import com.melberel.jjk.ability.HeavenlyRestriction;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** A Heavenly Restriction body takes less food exhaustion per action (60% of normal). */
@Mixin(Player.class)
public abstract class HeavenlyExhaustionMixin {

    /**
     * The argument is rewritten before the method body reads it, so every exhaustion source is
     * scaled.
     */
    @ModifyVariable(method = "causeFoodExhaustion", at = @At("HEAD"), argsOnly = true)
    private float jjk$heavenlyBody(float amount) {
        // Example: an action worth 0.1 exhaustion costs 0.06.
        return HeavenlyRestriction.isHeavenly((Player) (Object) this) ? amount * 0.6F : amount;
    }
}
