package com.melberel.jjk.compat.bc;

import net.bettercombat.api.MinecraftClient_BetterCombat;
import net.bettercombat.client.animation.PlayerAttackAnimatable;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side Better Combat contact, kept apart from {@link BcCommon} because it touches the
 * client-only {@code MinecraftClient_BetterCombat} interface.
 */
public final class BcClient {

    /**
     * Cancels Better Combat's local swing: stops the player's attack animation and the client's
     * upswing.
     */
    public static void cancelLocalSwing(Player player) {
        // 1. Better Combat's smooth swing: player animation plus combo state.
        BcClient.stopSwing(player);
        // The cast only succeeds when Better Combat's mixin is applied to the client; otherwise
        // the upswing is left alone.
        if (Minecraft.getInstance() instanceof MinecraftClient_BetterCombat betterCombat) {
            betterCombat.cancelUpswing();
        }
    }

    /** Debug accessor for BC's internal combo state. */
    public static String localState() {
        // Reports "n/a" rather than failing when the client lacks Better Combat's interface.
        if (Minecraft.getInstance() instanceof MinecraftClient_BetterCombat betterCombat) {
            return "combo=" + betterCombat.getComboCount() + " "
                    + "swinging=" + betterCombat.isWeaponSwingInProgress() + " "
                    + "upswing=" + betterCombat.getUpswingTicks();
        }

        return "n/a";
    }

    /**
     * Takes any Avatar so remote players can be stopped too, not only the local one.
     */
    public static void stopSwing(Avatar avatar) {
        // 2. The attack animation currently playing.
        if (avatar instanceof PlayerAttackAnimatable attackAnimatable) {
            // A zero fade length ends the animation at once instead of blending out.
            attackAnimatable.stopAttackAnimation(0.0f);
        }
    }

    private BcClient() {
    }
}
