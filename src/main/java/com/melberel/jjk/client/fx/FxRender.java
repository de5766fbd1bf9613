package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.melberel.jjk.JJK;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

/**
 * Render pipelines and particle layers shared by the mod's effects, plus helpers
 * that reroute translucent custom geometry to the after-terrain phase.
 *
 * <p>Every sprite layer binds {@code TextureAtlas.LOCATION_PARTICLES} itself with
 * its own pipeline. Depth is {@code GREATER_THAN_OR_EQUAL} and culling is off, so
 * quads stay visible from both sides. The glow and soft layers each pair a plain
 * pipeline with an OIT pipeline set.
 */
public final class FxRender {
	/** additive sprite-sheet particle (glares/swells/embers - everything "light"). */
	public static final RenderPipeline GLOW_PIPELINE = RenderPipeline.builder(RenderPipelines.PARTICLE_SNIPPET)
		.withLocation(JJK.id("pipeline/fx_glow_particle"))
		.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
		.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
		.withCull(false)
		.build();

	/**
	 * OIT twin of GLOW_PIPELINE; the OIT_ADDITIVE define keeps the glow additive when
	 * order-independent transparency composites it.
	 */
	public static final OitPipelineSet GLOW_OIT = OitPipelineSet.builder(
			JJK.id("fx_glow_particle"),
			RenderPipeline.builder(RenderPipelines.OIT_PARTICLE_SNIPPET)
				.withShaderDefine("OIT_ADDITIVE")
				.withCull(false))
		.build();

	/** alpha-composited sprite (slash/sigil/rift marks). */
	public static final RenderPipeline SOFT_PIPELINE = RenderPipeline.builder(RenderPipelines.PARTICLE_SNIPPET)
		.withLocation(JJK.id("pipeline/fx_soft_particle"))
		.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
		.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
		.withCull(false)
		.build();

	/**
	 * OIT twin of SOFT_PIPELINE; without the additive define it composites as ordinary alpha.
	 */
	public static final OitPipelineSet SOFT_OIT = OitPipelineSet.builder(
			JJK.id("fx_soft_particle"),
			RenderPipeline.builder(RenderPipelines.OIT_PARTICLE_SNIPPET).withCull(false))
		.build();

	/** alpha-composited AND depth-WRITING: tongues that must occlude (fire). */
	public static final RenderPipeline FIRE_PIPELINE = RenderPipeline.builder(RenderPipelines.PARTICLE_SNIPPET)
		.withLocation(JJK.id("pipeline/fx_fire"))
		.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
		.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
		.withCull(false)
		.build();

	/**
	 * The first argument is true for both GLOW and SOFT, and each layer pairs its plain pipeline
	 * with its OIT set.
	 */
	public static final SingleQuadParticle.Layer GLOW =
		new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES, GLOW_PIPELINE, GLOW_OIT);
	public static final SingleQuadParticle.Layer SOFT =
		new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES, SOFT_PIPELINE, SOFT_OIT);

	/** Base submit order for rerouted translucent effect geometry. */
	public static final int SHEETS = -100;

	/**
	 * Submits custom geometry in the after-terrain phase when the collector supports
	 * special submits, otherwise as ordinary custom geometry.
	 */
	public static void afterTerrain(OrderedSubmitNodeCollector collector, PoseStack ps, RenderType type, SubmitNodeCollector.CustomGeometryRenderer r) {
		// Only these two collector types take submitSpecial here; any other collector falls back
		// to normal custom geometry.
		if (collector instanceof SubmitNodeStorage || collector instanceof SubmitNodeCollection) {
			// The pose is copied because the submit is kept past this call, while the caller keeps
			// mutating its PoseStack.
			collector.submitSpecial(RenderPhaseKeys.AFTER_TERRAIN,
				new CustomFeatureRenderer.Submit(ps.last().copy(), type, r));
		} else {
			collector.submitCustomGeometry(ps, type, r);
		}
	}

	/** Wraps a collector so its blended, non-outline custom geometry is submitted after terrain. */
	public static SubmitNodeCollector afterWater(SubmitNodeCollector root) {
		// The root collector is both the target and the place rerouted geometry goes; the base
		// order offset is 0.
		return (SubmitNodeCollector) afterWater(root, root, 0, SubmitNodeCollector.class);
	}

	private static Object afterWater(SubmitNodeCollector root, Object target, int order, Class<?> type) {
		return Proxy.newProxyInstance(FxRender.class.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			try {
				// Only blended, non-outline render types are rerouted; opaque and outline geometry
				// passes through unchanged.
				if (method.getName().equals("submitCustomGeometry") && args != null && args.length == 3
						&& args[1] instanceof RenderType blending && blending.hasBlending() && !blending.isOutline()) {
					// Orders are offset from -100 (the SHEETS value), so order(5) on the wrapper
					// submits at root order -95.
					afterTerrain(root.order(-100 + order), (PoseStack) args[0], blending, (SubmitNodeCollector.CustomGeometryRenderer) args[2]);
					return null;
				}
				// The collector returned by order() is wrapped too, so rerouting survives chained
				// order calls and keeps the requested order.
				if (method.getName().equals("order") && args != null && args.length == 1 && args[0] instanceof Integer newOrder)
					return afterWater(root, method.invoke(target, args), newOrder, OrderedSubmitNodeCollector.class);
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Rethrows the real exception from the wrapped call instead of the reflection
				// wrapper.
				throw e.getCause();
			}
		});
	}

	/**
	 * Every pipeline and OIT set used by the layers above must be registered here before it can be
	 * used for drawing.
	 */
	static void registerPipelines(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(FIRE_PIPELINE);
		event.registerPipeline(GLOW_PIPELINE);
		event.registerOitPipelineSet(GLOW_OIT);
		event.registerPipeline(SOFT_PIPELINE);
		Toon3D.registerPipelines(event);
		event.registerOitPipelineSet(SOFT_OIT);
	}

	private FxRender() {}
}
