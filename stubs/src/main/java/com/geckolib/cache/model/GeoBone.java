// Stand-in for GeckoLib (com.geckolib.cache.model.GeoBone): only the members this mod calls.
package com.geckolib.cache.model;

import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;

/** A bone of a baked model: its name, pivot and child bones. */
public class GeoBone {
	private final String name;
	private final float pivotY;
	private final List<GeoBone> children;

	public GeoBone(String name, float pivotY, List<GeoBone> children) {
		this.name = name;
		this.pivotY = pivotY;
		this.children = children;
	}

	public String name() { return name; }
	public float pivotY() { return pivotY; }
	public List<GeoBone> children() { return children; }

	/** Draws the bone's cubes, posed, into the buffer (nothing to draw here). */
	public void positionAndRender(RenderPassInfo<?> info, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
	}
}
