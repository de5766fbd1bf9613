// Stand-in for the player animation library (com.zigythebird.playeranim.accessors.IAnimatedAvatar): only the members this mod calls.
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.AvatarAnimManager;

/** What the library adds to players: their animation manager. */
public interface IAnimatedAvatar {
	AvatarAnimManager playerAnimLib$getAnimManager();
}
