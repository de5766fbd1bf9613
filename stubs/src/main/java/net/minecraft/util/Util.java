// Stand-in for Minecraft (net.minecraft.util.Util): only the members this mod calls.
package net.minecraft.util;

public final class Util {
	private Util() {
	}

	public static long getMillis() {
		return System.nanoTime() / 1_000_000L;
	}
}
