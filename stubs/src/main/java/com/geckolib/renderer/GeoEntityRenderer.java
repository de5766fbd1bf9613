// Stand-in for GeckoLib (com.geckolib.renderer.GeoEntityRenderer): only the members this mod calls.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.event.entity.CompileEntityRenderLayersEvent;
import com.geckolib.event.entity.CompileEntityRenderStateEvent;
import com.geckolib.event.entity.GeoEntityPreRenderEvent;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;

/** Renders a GeckoLib entity: its model, scale and render layers. */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState>
		extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
	protected final GeoModel<T> model;
	protected final List<GeoRenderLayer> renderLayers = new ArrayList<>();
	protected float scaleWidth = 1;
	protected float scaleHeight = 1;

	/** Made with its model; the layers event then lets mods add layers to it. */
	public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
		super(context);
		this.model = model;
		NeoForge.EVENT_BUS.post(new CompileEntityRenderLayersEvent(this, renderLayers));
	}

	/** A living entity's state, which serves the plain entities it draws as well. */
	@Override
	@SuppressWarnings("unchecked")
	public R createRenderState() {
		return (R) new LivingEntityRenderState();
	}

	/**
	 * The entity's state, then GeckoLib's data: the partial tick and whether it moves, the renderer's, the model's and
	 * each layer's data, the state event; then each animation controller of the entity decides what it plays.
	 */
	@Override
	public void extractRenderState(T entity, R state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		boolean moving = entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6;
		state.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
		state.addGeckolibData(DataTickets.IS_MOVING, moving);
		addRenderData(entity, null, state, partialTick);
		model.addAdditionalStateData(entity, null, state);
		for (GeoRenderLayer layer : renderLayers) layer.addRenderData(entity, null, state, partialTick);
		NeoForge.EVENT_BUS.post(new CompileEntityRenderStateEvent<>(entity, state));
		for (AnimationController<?> controller : entity.getAnimatableInstanceCache().getManagerForId(entity.getId()).getAnimationControllers().values())
			process(controller, entity, moving);
	}

	@SuppressWarnings("unchecked")
	private static <A extends GeoAnimatable> void process(AnimationController<A> controller, GeoAnimatable animatable, boolean moving) {
		controller.process((A) animatable, moving);
	}

	/**
	 * Drawn unless the pre-render event is cancelled: a pass over its model (no model file is loaded, so it has no
	 * bones), turned to the entity's facing, with each layer's pre-render, the bone adjustments, the model's drawing
	 * and each layer's per-bone and own drawing.
	 */
	@Override
	public void submit(R state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		if (NeoForge.EVENT_BUS.post(new GeoEntityPreRenderEvent<T, R>(state)).isCanceled()) return;
		BakedGeoModel baked = new BakedGeoModel(List.of());
		RenderPassInfo<R> pass = new RenderPassInfo<>(this, state, poseStack, baked, state.lightCoords, 0, -1, true);
		poseStack.pushPose();
		// applyRotations has an empty body in this stub, so the pose is never turned; GeckoLib
		// turns the model to the entity's body rotation here.
		applyRotations(pass, poseStack, 1.0f);
		for (GeoRenderLayer layer : renderLayers) layer.preRender(pass, collector);
		BoneSnapshots snapshots = new BoneSnapshots(baked.boneLookup().get().keySet());
		adjustModelBonesForRender(pass, snapshots);
		for (RenderPassInfo.BoneUpdater updater : pass.boneUpdaters()) updater.update(pass, snapshots);
		submitRenderTasks(pass, collector, null);
		for (GeoRenderLayer layer : renderLayers) {
			layer.addPerBoneRender(pass, (bone, render) -> render.submitRenderTask(pass, bone, collector));
			layer.submitRenderTask(pass, collector);
		}
		poseStack.popPose();
		super.submit(state, poseStack, collector, camera);
	}

	public GeoModel<T> getGeoModel() {
		return model;
	}

	public GeoEntityRenderer<T, R> withScale(float scale) {
		return withScale(scale, scale);
	}

	public GeoEntityRenderer<T, R> withScale(float scaleWidth, float scaleHeight) {
		// This stub only stores the scale and never applies it; GeckoLib scales the model by these
		// factors when it draws.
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
