// Stand-in for the player animation library (com.zigythebird.playeranim.accessors.IAvatarAnimationState): only the members this mod calls.
package com.zigythebird.playeranim.accessors;

/** What the library adds to player render states. */
public interface IAvatarAnimationState {
	boolean playerAnimLib$isFirstPersonPass();
}
