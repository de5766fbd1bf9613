// Stand-in for Minecraft (net.minecraft.client.gui.render.TextureSetup): only the members this mod calls.
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {
	public static TextureSetup noTexture() {
		return new TextureSetup(null, null);
	}

	public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
		return new TextureSetup(texture, sampler);
	}
}
