// Stand-in for Minecraft (net.minecraft.client.renderer.rendertype.RenderSetup): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public class RenderSetup {
	final RenderPipeline pipeline;
	final Map<String, Identifier> textures;
	final boolean useLightmap;
	final boolean sortOnUpload;
	final OitPipelineSet oitPipelines;

	RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, boolean useLightmap, boolean sortOnUpload, OitPipelineSet oitPipelines) {
		this.pipeline = pipeline;
		this.textures = textures;
		this.useLightmap = useLightmap;
		this.sortOnUpload = sortOnUpload;
		this.oitPipelines = oitPipelines;
	}

	public static Builder builder(RenderPipeline pipeline) {
		return new Builder(pipeline);
	}

	public static class Builder {
		private final RenderPipeline pipeline;
		private final Map<String, Identifier> textures = new LinkedHashMap<>();
		private boolean useLightmap;
		private boolean sortOnUpload;
		private OitPipelineSet oitPipelines;

		Builder(RenderPipeline pipeline) {
			this.pipeline = pipeline;
		}

		public Builder withTexture(String sampler, Identifier texture) {
			textures.put(sampler, texture);
			return this;
		}

		public Builder useLightmap() {
			this.useLightmap = true;
			return this;
		}

		public Builder sortOnUpload() {
			this.sortOnUpload = true;
			return this;
		}

		public Builder setOitPipelines(OitPipelineSet oitPipelines) {
			this.oitPipelines = oitPipelines;
			return this;
		}

		public RenderSetup createRenderSetup() {
			return new RenderSetup(pipeline, textures, useLightmap, sortOnUpload, oitPipelines);
		}
	}
}
