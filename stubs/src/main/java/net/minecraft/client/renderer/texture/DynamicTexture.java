// Stand-in for Minecraft (net.minecraft.client.renderer.texture.DynamicTexture): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
	private NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
	}

	public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
		this.pixels = new NativeImage(width, height, clear);
	}

	public NativeImage getPixels() {
		return pixels;
	}

	public void setPixels(NativeImage pixels) {
		this.pixels = pixels;
	}

	/**
	 * Does nothing here, while Minecraft's version copies the pixels to the GPU.
	 */
	public void upload() {
	}
}
