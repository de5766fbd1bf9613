// Stand-in for Minecraft (net.minecraft.client.renderer.SubmitNodeCollector): only the members this mod calls.
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
	public static class CustomGeometryRenderer {
	}
}
