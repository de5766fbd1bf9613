// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.RawAnimation): only the members this mod calls.
package com.zigythebird.playeranimcore.animation;

/** A player animation to play, by id. */
public class RawAnimation {
}
