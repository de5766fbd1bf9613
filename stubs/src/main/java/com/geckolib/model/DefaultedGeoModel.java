// Stand-in for GeckoLib (com.geckolib.model.DefaultedGeoModel): only the members this mod calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import net.minecraft.resources.Identifier;

/**
 * A model whose files follow the naming convention: {@code geckolib/models/<subtype>/<path>.geo.json},
 * {@code geckolib/animations/<subtype>/<path>.animation.json} and {@code textures/<subtype>/<path>.png}.
 */
public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
	private Identifier modelPath;
	private Identifier texturePath;
	private Identifier animationsPath;

	public DefaultedGeoModel(Identifier assetSubpath) {
		this.modelPath = buildFormattedModelPath(assetSubpath);
		this.texturePath = buildFormattedTexturePath(assetSubpath);
		this.animationsPath = buildFormattedAnimationPath(assetSubpath);
	}

	/** The folder under the asset kinds: "entity", "item", "armor", ... */
	protected abstract String subtype();

	public DefaultedGeoModel<T> withAltAnimations(Identifier altPath) {
		this.animationsPath = buildFormattedAnimationPath(altPath);
		return this;
	}

	public DefaultedGeoModel<T> withAltTexture(Identifier altPath) {
		this.texturePath = buildFormattedTexturePath(altPath);
		return this;
	}

	public Identifier buildFormattedModelPath(Identifier basePath) {
		return basePath.withPath("geckolib/models/" + subtype() + "/" + basePath.getPath() + ".geo.json");
	}

	public Identifier buildFormattedAnimationPath(Identifier basePath) {
		return basePath.withPath("geckolib/animations/" + subtype() + "/" + basePath.getPath() + ".animation.json");
	}

	public Identifier buildFormattedTexturePath(Identifier basePath) {
		return basePath.withPath("textures/" + subtype() + "/" + basePath.getPath() + ".png");
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		return modelPath;
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		return texturePath;
	}

	@Override
	public Identifier getAnimationResource(T animatable) {
		return animationsPath;
	}
}
