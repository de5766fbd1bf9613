// Stand-in for Minecraft (net.minecraft.client.renderer.feature.CustomFeatureRenderer): only the members this mod calls.
package net.minecraft.client.renderer.feature;

public class CustomFeatureRenderer {
	public static class Submit {
	}
}
