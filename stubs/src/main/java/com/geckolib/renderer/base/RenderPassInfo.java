// Stand-in for GeckoLib (com.geckolib.renderer.base.RenderPassInfo): only the members this mod calls.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.geckolib.constant.dataticket.DataTicket;

/**
 * One render pass of a GeckoLib model: the renderer, the render state (whose data it reads and writes), the pose
 * stack, the baked model and the light/colour values.
 */
public class RenderPassInfo<R extends GeoRenderState> implements GeoRenderState {
	@SuppressWarnings("rawtypes")
	private final GeoRenderer renderer;
	private final R renderState;
	private final PoseStack poseStack;
	private final BakedGeoModel model;
	private final int packedLight;
	private final int packedOverlay;
	private final int renderColor;
	private final boolean willRender;
	private final List<BoneUpdater> boneUpdaters = new ArrayList<>();

	@SuppressWarnings("rawtypes")
	public RenderPassInfo(GeoRenderer renderer, R renderState, PoseStack poseStack, BakedGeoModel model,
			int packedLight, int packedOverlay, int renderColor, boolean willRender) {
		this.renderer = renderer;
		this.renderState = renderState;
		this.poseStack = poseStack;
		this.model = model;
		this.packedLight = packedLight;
		this.packedOverlay = packedOverlay;
		this.renderColor = renderColor;
		this.willRender = willRender;
	}

	/** A change made to the bone snapshots just before the bones are drawn. */
	@FunctionalInterface
	public interface BoneUpdater {
		void update(RenderPassInfo<?> renderPassInfo, BoneSnapshots snapshots);
	}

	@SuppressWarnings("rawtypes")
	public GeoRenderer renderer() { return renderer; }
	public R renderState() { return renderState; }
	public PoseStack poseStack() { return poseStack; }
	public BakedGeoModel model() { return model; }
	public int packedLight() { return packedLight; }
	public int packedOverlay() { return packedOverlay; }
	public int renderColor() { return renderColor; }
	public boolean willRender() { return willRender; }

	/** The pass reads and writes the data of its render state. */
	@Override
	public Map<DataTicket<?>, Object> getDataMap() {
		return renderState.getDataMap();
	}

	public void addBoneUpdater(BoneUpdater updater) {
		boneUpdaters.add(updater);
	}

	public List<BoneUpdater> boneUpdaters() { return boneUpdaters; }

	/** Runs the drawing with the pose stack posed for the model. */
	public void renderPosed(Runnable renderTask) {
		renderTask.run();
	}
}
