// Stand-in for Minecraft (net.minecraft.client.renderer.texture.OverlayTexture): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
	public static final int NO_OVERLAY = 0;
}
