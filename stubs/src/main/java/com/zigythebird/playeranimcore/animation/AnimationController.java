// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.AnimationController): only the members this mod calls.
package com.zigythebird.playeranimcore.animation;

public class AnimationController {
}
