// Stand-in for GeckoLib (com.geckolib.renderer.GeoArmorRenderer): only the members this mod calls.
package com.geckolib.renderer;

public class GeoArmorRenderer<T, U> {
	public static class RenderData {
	}
}
