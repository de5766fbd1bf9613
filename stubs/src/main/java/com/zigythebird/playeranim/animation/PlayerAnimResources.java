// Stand-in for the player animation library (com.zigythebird.playeranim.animation.PlayerAnimResources): only the members this mod calls.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.Animation;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The player animations loaded from resources, by id (none are loaded here). */
public final class PlayerAnimResources {
	private static final Map<Identifier, Animation> ANIMATIONS = new HashMap<>();

	public static boolean hasAnimation(Identifier id) {
		return ANIMATIONS.containsKey(id);
	}

	public static Optional<Animation> getAnimationOptional(Identifier id) {
		return Optional.ofNullable(ANIMATIONS.get(id));
	}

	private PlayerAnimResources() {
	}
}
