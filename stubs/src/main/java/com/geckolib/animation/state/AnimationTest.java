// Stand-in for GeckoLib (com.geckolib.animation.state.AnimationTest): only the members this mod calls.
package com.geckolib.animation.state;

public class AnimationTest<T> {
}
