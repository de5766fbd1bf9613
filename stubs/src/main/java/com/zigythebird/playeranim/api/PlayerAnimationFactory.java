// Stand-in for the player animation library (com.zigythebird.playeranim.api.PlayerAnimationFactory): only the members this mod calls.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Makes a player's animation layer. */
@FunctionalInterface
public interface PlayerAnimationFactory {
	IAnimation invoke(Avatar avatar);

	FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

	/** The registered layer factories, by layer id, with their priorities. */
	final class FactoryHolder {
		private final Map<Identifier, PlayerAnimationFactory> factories = new HashMap<>();
		private final Map<Identifier, Integer> priorities = new HashMap<>();

		public void registerFactory(Identifier id, int priority, PlayerAnimationFactory factory) {
			// Stored only; the library builds players' layers from these.
			factories.put(id, factory);
			priorities.put(id, priority);
		}
	}
}
