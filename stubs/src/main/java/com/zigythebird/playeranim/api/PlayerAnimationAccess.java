// Stand-in for the player animation library (com.zigythebird.playeranim.api.PlayerAnimationAccess): only the members this mod calls.
package com.zigythebird.playeranim.api;

public class PlayerAnimationAccess {
}
