// Stand-in for GeckoLib (com.geckolib.animatable.manager.AnimatableManager): only the members this mod calls.
package com.geckolib.animatable.manager;

public class AnimatableManager {
	public static class ControllerRegistrar {
	}
}
