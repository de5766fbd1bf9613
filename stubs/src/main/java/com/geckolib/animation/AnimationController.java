// Stand-in for GeckoLib (com.geckolib.animation.AnimationController): only the members this mod calls.
package com.geckolib.animation;

public class AnimationController<T> {
}
