// Stand-in for the player animation library (com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode): only the members this mod calls.
package com.zigythebird.playeranimcore.api.firstPerson;

/** How a player animation shows in first person. */
public enum FirstPersonMode {
	NONE,
	VANILLA,
	THIRD_PERSON_MODEL
}
