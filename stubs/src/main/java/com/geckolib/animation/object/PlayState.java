// Stand-in for GeckoLib (com.geckolib.animation.object.PlayState): only the members this mod calls.
package com.geckolib.animation.object;

public class PlayState {
}
