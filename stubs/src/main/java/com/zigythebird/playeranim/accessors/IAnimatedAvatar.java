// Stand-in for the player animation library (com.zigythebird.playeranim.accessors.IAnimatedAvatar): only the members this mod calls.
package com.zigythebird.playeranim.accessors;

public class IAnimatedAvatar {
}
