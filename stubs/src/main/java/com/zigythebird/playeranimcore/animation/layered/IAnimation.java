// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.layered.IAnimation): only the members this mod calls.
package com.zigythebird.playeranimcore.animation.layered;

/** An animation layer of a player. */
public interface IAnimation {
	boolean isActive();
}
