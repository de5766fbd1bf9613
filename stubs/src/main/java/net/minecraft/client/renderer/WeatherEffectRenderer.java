// Stand-in for Minecraft (net.minecraft.client.renderer.WeatherEffectRenderer): only the members this mod calls.
package net.minecraft.client.renderer;

public class WeatherEffectRenderer {
	public static class ColumnInstance {
	}
}
