// Stand-in for Minecraft (net.minecraft.client.particle.SingleQuadParticle): only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
	protected float quadSize = 0.1f;
	protected float rCol = 1f;
	protected float gCol = 1f;
	protected float bCol = 1f;
	protected float alpha = 1f;
	protected float roll;
	protected float oRoll;
	protected TextureAtlasSprite sprite;

	protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
		super(level, x, y, z);
		this.sprite = sprite;
	}

	/**
	 * Adds nothing here, unlike Minecraft, which extracts this particle's camera-facing quad into
	 * the state.
	 */
	public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
	}

	/**
	 * Empty here; Minecraft adds the rotated, sized and coloured quad.
	 */
	protected void extractRotatedQuad(QuadParticleRenderState state, Camera camera, Quaternionf rotation, float partialTick) {
	}

	public float getQuadSize(float partialTick) {
		return quadSize;
	}

	protected void setSprite(TextureAtlasSprite sprite) {
		this.sprite = sprite;
	}

	public void setColor(float r, float g, float b) {
		this.rCol = r;
		this.gCol = g;
		this.bCol = b;
	}

	protected abstract Layer getLayer();

	public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline, OitPipelineSet oitPipelines) {
	}
}
