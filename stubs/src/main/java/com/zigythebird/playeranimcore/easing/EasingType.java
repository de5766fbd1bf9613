// Stand-in for the player animation library (com.zigythebird.playeranimcore.easing.EasingType): only the members this mod calls.
package com.zigythebird.playeranimcore.easing;

/** Easing curves for fades. */
public enum EasingType {
	LINEAR,
	EASE_IN_OUT_SINE
}
