// Stand-in for Minecraft (net.minecraft.client.renderer.oit.OitPipelineSet): only the members this mod calls.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public class OitPipelineSet {
	private final Identifier id;

	private OitPipelineSet(Identifier id) {
		this.id = id;
	}

	public static Builder builder(Identifier id, RenderPipeline.Builder pipeline) {
		return new Builder(id);
	}

	public static class Builder {
		private final Identifier id;

		Builder(Identifier id) {
			this.id = id;
		}

		public OitPipelineSet build() {
			return new OitPipelineSet(id);
		}
	}
}
