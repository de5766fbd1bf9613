// Stand-in for the player animation library (com.zigythebird.playeranim.api.PlayerAnimationAccess): only the members this mod calls.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Finds a player's animation layers. */
public final class PlayerAnimationAccess {
	/** The player's layer of that id, or null when it has none. */
	public static IAnimation getPlayerAnimationLayer(Avatar avatar, Identifier layerId) {
		// Always null, unlike the library.
		return null;
	}

	private PlayerAnimationAccess() {
	}
}
