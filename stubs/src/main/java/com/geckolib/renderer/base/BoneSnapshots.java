// Stand-in for GeckoLib (com.geckolib.renderer.base.BoneSnapshots): only the members this mod calls.
package com.geckolib.renderer.base;

public class BoneSnapshots {
}
