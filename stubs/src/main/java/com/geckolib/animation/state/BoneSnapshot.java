// Stand-in for GeckoLib (com.geckolib.animation.state.BoneSnapshot): only the members this mod calls.
package com.geckolib.animation.state;

public class BoneSnapshot {
}
