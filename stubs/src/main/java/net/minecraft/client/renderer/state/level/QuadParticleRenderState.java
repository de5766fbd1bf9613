// Stand-in for Minecraft (net.minecraft.client.renderer.state.level.QuadParticleRenderState): only the members this mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.particle.SingleQuadParticle;

public class QuadParticleRenderState {
	/**
	 * Stores nothing, unlike Minecraft's.
	 */
	public void add(SingleQuadParticle.Layer layer, float x, float y, float z, float xRot, float yRot, float zRot, float wRot, float scale,
			float u0, float u1, float v0, float v1, int color, int lightCoords) {
	}
}
