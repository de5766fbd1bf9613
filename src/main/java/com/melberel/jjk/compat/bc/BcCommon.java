package com.melberel.jjk.compat.bc;

import net.bettercombat.api.AttackHand;
import net.bettercombat.api.EntityPlayer_BetterCombat;
import net.bettercombat.logic.PlayerAttackHelper;
import net.minecraft.world.entity.player.Player;

/**
 * Optional Better Combat contact, common code.
 */
public final class BcCommon {

    /** Whether Better Combat considers the player to be dual wielding. */
    public static boolean dualWielding(Player player) {
        return PlayerAttackHelper.isDualWielding(player);
    }

    /** Whether Better Combat's current attack is made with the off hand. */
    public static boolean offHandAttack(Player player) {
        // Players without Better Combat's interface never report an off-hand attack.
        if (player instanceof EntityPlayer_BetterCombat betterCombat) {
            AttackHand hand = betterCombat.getCurrentAttack();

            // No current attack counts as a main-hand attack.
            return hand != null && hand.isOffHand();
        }

        return false;
    }

    private BcCommon() {
    }
}
