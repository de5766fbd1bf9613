// Stand-in for GeckoLib (com.geckolib.renderer.GeoEntityRenderer): only the members this mod calls.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Renders a GeckoLib entity: its model, scale and render layers. */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState>
		extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
	protected final GeoModel<T> model;
	protected final List<GeoRenderLayer> renderLayers = new ArrayList<>();
	protected float scaleWidth = 1;
	protected float scaleHeight = 1;

	public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
		super(context);
		this.model = model;
	}

	public GeoModel<T> getGeoModel() {
		return model;
	}

	public GeoEntityRenderer<T, R> withScale(float scale) {
		return withScale(scale, scale);
	}

	public GeoEntityRenderer<T, R> withScale(float scaleWidth, float scaleHeight) {
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;
		return this;
	}

	/** Adds a render layer made from this renderer. */
	public GeoEntityRenderer<T, R> withRenderLayer(Function<? super GeoEntityRenderer<T, R>, ? extends GeoRenderLayer> layerFactory) {
		renderLayers.add(layerFactory.apply(this));
		return this;
	}

	/** Copies what the model and layers need from the entity to the render state. */
	public void addRenderData(T animatable, Void relatedObject, R renderState, float partialTick) {
	}

	public int getRenderColor(T animatable, Void relatedObject, float partialTick) {
		return -1;
	}

	@Override
	public Identifier getTextureLocation(R renderState) {
		return model.getTextureResource(renderState instanceof GeoRenderState g ? g : null);
	}

	/** Turns the model to the entity's facing before it is drawn. */
	protected void applyRotations(RenderPassInfo<?> renderPassInfo, PoseStack poseStack, float nativeScale) {
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 90f;
	}
}
