// Stand-in for the player animation library (com.zigythebird.playeranimcore.enums.PlayState): only the members this mod calls.
package com.zigythebird.playeranimcore.enums;

/** Whether a controller keeps playing. */
public enum PlayState {
	CONTINUE,
	STOP
}
