// Stand-in for GeckoLib (com.geckolib.renderer.GeoEntityRenderer): only the members this mod calls.
package com.geckolib.renderer;

public class GeoEntityRenderer<T, U> {
}
