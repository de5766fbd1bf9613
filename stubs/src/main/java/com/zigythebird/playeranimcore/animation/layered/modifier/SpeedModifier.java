// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier): only the members this mod calls.
package com.zigythebird.playeranimcore.animation.layered.modifier;

/** Plays the wrapped animation faster or slower. */
public class SpeedModifier extends AbstractModifier {
	public float speed;

	public SpeedModifier(float speed) {
		// The speed is only stored here and never applied, unlike the library.
		this.speed = speed;
	}
}
