// Stand-in for Minecraft (com.mojang.blaze3d.systems.RenderSystem): only the members this mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
	private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

	public static SamplerCache getSamplerCache() {
		return SAMPLER_CACHE;
	}
}
