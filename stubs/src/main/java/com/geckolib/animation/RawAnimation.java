// Stand-in for GeckoLib (com.geckolib.animation.RawAnimation): only the members this mod calls.
package com.geckolib.animation;

public class RawAnimation {
}
