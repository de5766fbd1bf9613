// Stand-in for GeckoLib (com.geckolib.model.GeoModel): only the members this mod calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import net.minecraft.resources.Identifier;

/** Where an animatable's model, texture and animations are, and the extra render data it adds. */
public abstract class GeoModel<T extends GeoAnimatable> {
	public abstract Identifier getModelResource(GeoRenderState renderState);

	public abstract Identifier getTextureResource(GeoRenderState renderState);

	public abstract Identifier getAnimationResource(T animatable);

	/** Animation files to look in when the main one lacks an animation. */
	public Identifier[] getAnimationResourceFallbacks(T animatable) {
		return new Identifier[0];
	}

	/** Adds model-specific data to the render state before rendering. */
	public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState renderState) {
	}
}
