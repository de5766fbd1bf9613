// Stand-in for the player animation library (com.zigythebird.playeranim.animation.PlayerAnimResources): only the members this mod calls.
package com.zigythebird.playeranim.animation;

public class PlayerAnimResources {
}
