// Stand-in for Minecraft (net.minecraft.client.resources.palette.PalettedTextureManager): only the members this mod calls.
package net.minecraft.client.resources.palette;

public class PalettedTextureManager {
	public static class Handle {
	}
}
