// Stand-in for GeckoLib (com.geckolib.renderer.base.GeoRenderState): only the members this mod calls.
package com.geckolib.renderer.base;

public class GeoRenderState {
}
