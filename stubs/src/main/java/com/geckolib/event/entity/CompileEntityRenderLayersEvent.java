// Stand-in for GeckoLib (com.geckolib.event.entity.CompileEntityRenderLayersEvent): only the members this mod calls.
package com.geckolib.event.entity;

import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;
import java.util.List;
import net.neoforged.bus.api.Event;

/** Posted once per GeckoLib entity renderer so mods can add render layers to it. */
public class CompileEntityRenderLayersEvent extends Event {
	@SuppressWarnings("rawtypes")
	private final GeoRenderer renderer;
	private final List<GeoRenderLayer> layers;

	@SuppressWarnings("rawtypes")
	public CompileEntityRenderLayersEvent(GeoRenderer renderer, List<GeoRenderLayer> layers) {
		this.renderer = renderer;
		this.layers = layers;
	}

	@SuppressWarnings("rawtypes")
	public GeoRenderer getRenderer() {
		return renderer;
	}

	public void addLayer(GeoRenderLayer layer) {
		layers.add(layer);
	}
}
