// Stand-in for GeckoLib (com.geckolib.renderer.layer.GeoRenderLayer): only the members this mod calls.
package com.geckolib.renderer.layer;

public class GeoRenderLayer {
}
