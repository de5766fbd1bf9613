// Stand-in for Minecraft (com.mojang.blaze3d.systems.SamplerCache): only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public class SamplerCache {
	public GpuSampler getClampToEdge(FilterMode filter) {
		return new GpuSampler();
	}
}
