// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier): only the members this mod calls.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.easing.EasingType;

/** A cross-fade from one animation to the next over some ticks. */
public class AbstractFadeModifier extends AbstractModifier {
	protected final int length;
	protected final EasingType easing;

	protected AbstractFadeModifier(int length, EasingType easing) {
		this.length = length;
		this.easing = easing;
	}

	public static AbstractFadeModifier standardFadeIn(int length, EasingType easing) {
		// Here this gives a plain modifier that does no fading, unlike the library.
		return new AbstractFadeModifier(length, easing);
	}
}
