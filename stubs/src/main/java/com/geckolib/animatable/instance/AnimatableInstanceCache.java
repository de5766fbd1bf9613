// Stand-in for GeckoLib (com.geckolib.animatable.instance.AnimatableInstanceCache): only the members this mod calls.
package com.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
