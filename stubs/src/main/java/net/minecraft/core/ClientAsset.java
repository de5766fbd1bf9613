// Stand-in for Minecraft (net.minecraft.core.ClientAsset): only the members this mod calls.
package net.minecraft.core;

public class ClientAsset {
	public static class ResourceTexture {
	}
}
