// Stand-in for Minecraft (com.mojang.renderpearl.api.pipeline.RenderPipeline): only the members this mod calls.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
	private final Identifier location;

	protected RenderPipeline(Identifier location) {
		this.location = location;
	}

	public static Builder builder(Snippet... snippets) {
		return new Builder();
	}

	public static class Snippet {
	}

	public static class Builder {
		private Identifier location;

		public Builder withLocation(Identifier location) {
			this.location = location;
			return this;
		}

		public Builder withColorTargetState(ColorTargetState state) {
			return this;
		}

		public Builder withDepthStencilState(DepthStencilState state) {
			return this;
		}

		public Builder withCull(boolean cull) {
			return this;
		}

		public Builder withShaderDefine(String name) {
			return this;
		}

		public Builder withShaderDefine(String name, int value) {
			return this;
		}

		public RenderPipeline build() {
			return new RenderPipeline(location);
		}
	}
}
