// Stand-in for GeckoLib (com.geckolib.animation.object.PlayState): only the members this mod calls.
package com.geckolib.animation.object;

/** Whether a controller keeps playing this frame. */
public enum PlayState {
	CONTINUE,
	STOP
}
