// Stand-in for Minecraft (net.minecraft.client.renderer.PlayerSkinRenderCache): only the members this mod calls.
package net.minecraft.client.renderer;

public class PlayerSkinRenderCache {
	public static class RenderInfo {
	}
}
