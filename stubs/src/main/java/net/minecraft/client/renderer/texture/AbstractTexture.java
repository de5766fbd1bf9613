// Stand-in for Minecraft (net.minecraft.client.renderer.texture.AbstractTexture): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
	/**
	 * Frees nothing, unlike Minecraft's.
	 */
	@Override
	public void close() {
	}
}
