// Stand-in for the player animation library (com.zigythebird.playeranim.animation.AvatarAnimManager): only the members this mod calls.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

/** A player's animation layers together. */
public class AvatarAnimManager {
	public FirstPersonMode getFirstPersonMode() {
		return FirstPersonMode.NONE;
	}
}
