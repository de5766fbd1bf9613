// Stand-in for GeckoLib (com.geckolib.renderer.layer.GeoRenderLayer): only the members this mod calls.
package com.geckolib.renderer.layer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/** An extra pass drawn with a GeckoLib renderer: it adds render data, then submits its drawing. */
public class GeoRenderLayer {
	@SuppressWarnings("rawtypes")
	protected final GeoRenderer renderer;

	@SuppressWarnings("rawtypes")
	public GeoRenderLayer(GeoRenderer renderer) {
		this.renderer = renderer;
	}

	@SuppressWarnings("rawtypes")
	public GeoRenderer getRenderer() {
		return renderer;
	}

	/** The texture the renderer uses for the state. */
	@SuppressWarnings("unchecked")
	protected Identifier getTextureResource(GeoRenderState renderState) {
		return renderer.getTextureLocation(renderState);
	}

	public void addRenderData(GeoAnimatable animatable, Object relatedObject, GeoRenderState renderState, float partialTick) {
	}

	/** Runs before the model is drawn. */
	public void preRender(RenderPassInfo<?> renderPassInfo, SubmitNodeCollector collector) {
	}

	/** Hands per-bone drawings to the consumer. */
	public void addPerBoneRender(RenderPassInfo<?> renderPassInfo, BiConsumer<GeoBone, PerBoneRender> consumer) {
	}

	/** Submits this layer's drawing, after the model. */
	public void submitRenderTask(RenderPassInfo<?> renderPassInfo, SubmitNodeCollector collector) {
	}
}
