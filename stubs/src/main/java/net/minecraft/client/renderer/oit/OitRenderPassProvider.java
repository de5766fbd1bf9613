// Stand-in for Minecraft (net.minecraft.client.renderer.oit.OitRenderPassProvider): only the members this mod calls.
package net.minecraft.client.renderer.oit;

public class OitRenderPassProvider {
	public static class Parameters {
	}
}
