/*
 * Outlines GeckoLib-rendered entities by submitting the model a second time with the outline
 * render type of its texture. submit wraps the caller's collector in a dynamic proxy that
 * intercepts three-argument submitCustomGeometry calls and swaps the geometry renderer for one
 * that draws into a Tinted consumer. Every call, rewritten or not, goes to the real collector
 * through call. Tinted forwards each vertex call to the wrapped consumer but replaces colour
 * passed through setColor or the full addVertex with the outline colour at full alpha, so the
 * outline comes out as one flat colour.
 */
package com.melberel.jjk.client.fx;

import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.neoforged.neoforge.client.model.quad.BakedNormals;
import net.neoforged.neoforge.client.model.quad.MutableQuad;

import org.joml.Matrix3f;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Outlines GeckoLib entities: resubmits the model with the outline render type of
 * its texture, forcing every vertex colour to the entity's outline colour.
 */
public final class GeoOutline {
	public static void submit(RenderPassInfo info, SubmitNodeCollector collector) {
		// Nothing is drawn when the render state is not an entity state, when the entity is
		// invisible, or when outlineColor is 0, meaning no outline was asked for.
		if (!(info.renderState() instanceof EntityRenderState s) || s.outlineColor == 0 || s.isInvisible)
			return;
		// Forces the outline colour opaque by OR-ing in a full alpha byte: 0x3366FF becomes
		// 0xFF3366FF.
		int argb = 0xFF000000 | s.outlineColor;
		RenderType base = RenderTypes.outline(info.renderer().getTextureLocation(info.renderState()));
		// wraps the collector so submitted custom geometry is recoloured to the outline colour
		OrderedSubmitNodeCollector tinted = (OrderedSubmitNodeCollector) Proxy.newProxyInstance(
			GeoOutline.class.getClassLoader(), new Class<?>[] { OrderedSubmitNodeCollector.class },
			(proxy, method, a) -> {
				// Only the three-argument form with a CustomGeometryRenderer in the last slot is
				// rewritten; the args array is changed in place, so the same array then goes on to
				// the real collector.
				if (method.getName().equals("submitCustomGeometry") && a != null && a.length == 3
						&& a[2] instanceof SubmitNodeCollector.CustomGeometryRenderer cg) {
					// Each time the geometry is rendered, the original renderer gets a fresh
					// Tinted wrapper around whatever consumer it is handed.
					a[2] = (SubmitNodeCollector.CustomGeometryRenderer) (pose, vc) -> cg.render(pose, tint(vc, argb));
				}
				return call(method, collector, a);
			});
		// The renderer submits through the proxy rather than the original collector, which is what
		// lets the custom geometry be recoloured.
		info.renderer().submitRenderTasks(info, tinted, base);
	}

	static VertexConsumer tint(VertexConsumer buf, int argb) {
		return new Tinted(buf, argb);
	}

	private static final class Tinted implements VertexConsumer {
		private final VertexConsumer buf;
		private final int argb;

		Tinted(VertexConsumer buf, int argb) {
			this.buf = buf;
			this.argb = argb;
		}

		/**
		 * Keeps chained calls on the wrapper: when the inner consumer returns itself for chaining,
		 * the wrapper is returned instead, so a later setColor in the chain is still overridden;
		 * any other consumer is passed back unchanged.
		 */
		private VertexConsumer self(VertexConsumer out) {
			return out == buf ? this : out;
		}

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			return self(buf.addVertex(x, y, z));
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			// The incoming channels are ignored; red, green and blue come from the stored colour
			// and alpha is fixed at 255.
			return self(buf.setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, 255));
		}

		@Override
		public VertexConsumer setColor(int argb) {
			return self(buf.setColor(this.argb));
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			return self(buf.setUv(u, v));
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			return self(buf.setUv1(u, v));
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			return self(buf.setUv2(u, v));
		}

		@Override
		public VertexConsumer setUv3(float u, float v) {
			return self(buf.setUv3(u, v));
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			return self(buf.setNormal(x, y, z));
		}

		@Override
		public VertexConsumer setLineWidth(float lineWidth) {
			return self(buf.setLineWidth(lineWidth));
		}

		@Override
		public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
			// Only the packed colour argument is replaced; position, UV, overlay, light and normal
			// pass through as given.
			buf.addVertex(x, y, z, this.argb, u, v, overlay, light, nx, ny, nz);
		}

		@Override
		public VertexConsumer setColor(float r, float g, float b, float a) {
			// The same outline colour expressed as float channels in [0, 1], with alpha fixed at
			// 1.
			return self(buf.setColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, 1f));
		}

		@Override
		public VertexConsumer setLight(int packedLightCoords) {
			return self(buf.setLight(packedLightCoords));
		}

		@Override
		public VertexConsumer setOverlay(int packedOverlayCoords) {
			return self(buf.setOverlay(packedOverlayCoords));
		}

		@Override
		public void putBlockBakedQuad(float x, float y, float z, BakedQuad quad, QuadInstance instance) {
			// Baked quad calls are forwarded unchanged, without any colour override in this class.
			buf.putBlockBakedQuad(x, y, z, quad, instance);
		}

		@Override
		public void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
			buf.putBakedQuad(pose, quad, instance);
		}

		@Override
		public void putBakedQuadWithGlint(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance, PoseStack.Pose sheetedDecalPose) {
			buf.putBakedQuadWithGlint(pose, quad, instance, sheetedDecalPose);
		}

		@Override
		public VertexConsumer addVertex(Vector3fc pos) {
			return self(buf.addVertex(pos));
		}

		@Override
		public VertexConsumer addVertex(PoseStack.Pose pose, Vector3fc pos) {
			return self(buf.addVertex(pose, pos));
		}

		@Override
		public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
			return self(buf.addVertex(pose, x, y, z));
		}

		@Override
		public VertexConsumer addVertex(Matrix4fc mat, float x, float y, float z) {
			return self(buf.addVertex(mat, x, y, z));
		}

		@Override
		public VertexConsumer addVertexWith2DPose(Matrix3x2fc mat, float x, float y) {
			return self(buf.addVertexWith2DPose(mat, x, y));
		}

		@Override
		public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
			return self(buf.setNormal(pose, x, y, z));
		}

		@Override
		public VertexConsumer setNormal(PoseStack.Pose pose, Vector3fc normal) {
			return self(buf.setNormal(pose, normal));
		}

		@Override
		public VertexConsumer misc(VertexFormatElement element, int... values) {
			return self(buf.misc(element, values));
		}

		@Override
		public void putMutableQuad(PoseStack.Pose pose, MutableQuad quad, QuadInstance instance) {
			buf.putMutableQuad(pose, quad, instance);
		}

		@Override
		public void applyBakedNormals(Vector3f normal, BakedNormals bakedNormals, int vertexIndex, Matrix3f normalTransform) {
			buf.applyBakedNormals(normal, bakedNormals, vertexIndex, normalTransform);
		}
	}

	/**
	 * Unwraps InvocationTargetException so the proxy's caller gets the exception the collector
	 * itself threw instead of the reflection wrapper.
	 */
	private static Object call(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private GeoOutline() {
	}
}
