// Stand-in for the player animation library (com.zigythebird.playeranim.animation.PlayerAnimationController): only the members this mod calls.
package com.zigythebird.playeranim.animation;

public class PlayerAnimationController {
}
