// Stand-in for Minecraft (net.minecraft.server.ReloadableServerRegistries): only the members this mod calls.
package net.minecraft.server;

public class ReloadableServerRegistries {
	public static class Holder {
	}
}
