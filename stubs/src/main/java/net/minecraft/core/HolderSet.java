// Stand-in for Minecraft (net.minecraft.core.HolderSet): only the members this mod calls.
package net.minecraft.core;

public class HolderSet {
	public static class Named<T> {
	}
}
