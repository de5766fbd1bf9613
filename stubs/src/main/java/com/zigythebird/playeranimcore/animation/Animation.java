// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.Animation): only the members this mod calls.
package com.zigythebird.playeranimcore.animation;

/** A loaded player animation. */
public class Animation {
	private final float length;

	public Animation(float length) {
		this.length = length;
	}

	/** The length in ticks. */
	public float length() {
		return length;
	}
}
