// Stand-in for Better Combat (net.bettercombat.logic.PlayerAttackHelper): only the members this mod calls.
package net.bettercombat.logic;

import net.minecraft.world.entity.player.Player;

/** Better Combat's attack rules. */
public final class PlayerAttackHelper {
	/** True when the player holds a weapon in each hand. */
	public static boolean isDualWielding(Player player) {
		// Always false in this stub, while Better Combat checks what each hand holds.
		return false;
	}

	private PlayerAttackHelper() {
	}
}
