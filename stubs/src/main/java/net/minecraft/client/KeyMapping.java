// Stand-in for Minecraft (net.minecraft.client.KeyMapping): only the members this mod calls.
package net.minecraft.client;

public class KeyMapping {
	public static class Category {
	}
}
