// Stand-in for Minecraft (com.mojang.blaze3d.vertex.VertexConsumer): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.neoforged.neoforge.client.model.quad.BakedNormals;
import net.neoforged.neoforge.client.model.quad.MutableQuad;
import org.joml.Matrix3f;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexConsumer {
	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setColor(int r, int g, int b, int a);

	VertexConsumer setColor(int argb);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setUv1(int u, int v);

	VertexConsumer setUv2(int u, int v);

	VertexConsumer setUv3(float u, float v);

	VertexConsumer setNormal(float x, float y, float z);

	VertexConsumer setLineWidth(float lineWidth);

	default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
		addVertex(x, y, z);
		setColor(color);
		setUv(u, v);
		setOverlay(overlay);
		setLight(light);
		setNormal(nx, ny, nz);
	}

	default VertexConsumer setColor(float r, float g, float b, float a) {
		return setColor((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
	}

	default VertexConsumer setLight(int packedLightCoords) {
		return setUv2(packedLightCoords & 0xFFFF, packedLightCoords >> 16 & 0xFFFF);
	}

	default VertexConsumer setOverlay(int packedOverlayCoords) {
		return setUv1(packedOverlayCoords & 0xFFFF, packedOverlayCoords >> 16 & 0xFFFF);
	}

	/**
	 * Draws nothing in this stub, unlike Minecraft, which writes the quad's four vertices at the
	 * offset.
	 */
	default void putBlockBakedQuad(float x, float y, float z, BakedQuad quad, QuadInstance instance) {
	}

	/**
	 * Writes no vertices here, unlike Minecraft, which emits the quad's vertices transformed by
	 * the pose.
	 */
	default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
	}

	default void putBakedQuadWithGlint(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance, PoseStack.Pose sheetedDecalPose) {
	}

	default VertexConsumer addVertex(Vector3fc pos) {
		return addVertex(pos.x(), pos.y(), pos.z());
	}

	default VertexConsumer addVertex(PoseStack.Pose pose, Vector3fc pos) {
		return addVertex(pose, pos.x(), pos.y(), pos.z());
	}

	default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
		return addVertex(pose.pose(), x, y, z);
	}

	default VertexConsumer addVertex(Matrix4fc matrix, float x, float y, float z) {
		Vector3f v = matrix.transformPosition(x, y, z, new Vector3f());
		return addVertex(v.x(), v.y(), v.z());
	}

	default VertexConsumer addVertexWith2DPose(Matrix3x2fc matrix, float x, float y) {
		return addVertex(matrix.m00() * x + matrix.m10() * y + matrix.m20(), matrix.m01() * x + matrix.m11() * y + matrix.m21(), 0f);
	}

	default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
		Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
		return setNormal(n.x(), n.y(), n.z());
	}

	default VertexConsumer setNormal(PoseStack.Pose pose, Vector3fc normal) {
		return setNormal(pose, normal.x(), normal.y(), normal.z());
	}

	default VertexConsumer misc(VertexFormatElement element, int... values) {
		return this;
	}

	default void putMutableQuad(PoseStack.Pose pose, MutableQuad quad, QuadInstance instance) {
	}

	default void applyBakedNormals(Vector3f normal, BakedNormals bakedNormals, int vertexIndex, Matrix3f normalTransform) {
	}
}
