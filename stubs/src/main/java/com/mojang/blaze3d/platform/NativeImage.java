// Stand-in for Minecraft (com.mojang.blaze3d.platform.NativeImage): only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private final int[] pixels;

	public NativeImage(int width, int height, boolean clear) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	/**
	 * Ignores the stream and gives a 0 by 0 image, unlike Minecraft, which decodes PNG data.
	 */
	public static NativeImage read(InputStream in) throws IOException {
		return new NativeImage(0, 0, false);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixel(int x, int y) {
		return pixels[x + y * width];
	}

	public void setPixel(int x, int y, int argb) {
		pixels[x + y * width] = argb;
	}

	public void fillRect(int x, int y, int w, int h, int argb) {
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++) setPixel(i, j, argb);
	}

	/**
	 * Writes nothing here, unlike Minecraft, which saves a PNG.
	 */
	public void writeToFile(Path path) throws IOException {
	}

	@Override
	public void close() {
	}
}
