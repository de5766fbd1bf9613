// Stand-in for GeckoLib (com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer): only the members this mod calls.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

/** Draws the model's glowmask texture at full brightness. */
public class AutoGlowingGeoLayer<T> extends GeoRenderLayer {
	@SuppressWarnings("rawtypes")
	public AutoGlowingGeoLayer(GeoRenderer renderer) {
		super(renderer);
	}

	/** The packed light the glowmask is drawn with. */
	protected int getBrightness(GeoRenderState renderState) {
		return 0xF000F0;
	}
}
