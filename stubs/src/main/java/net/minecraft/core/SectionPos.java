// Stand-in for Minecraft (net.minecraft.core.SectionPos): only the members this mod calls.
package net.minecraft.core;

public class SectionPos {
	public static long asLong(int x, int y, int z) {
		return ((x & 0x3FFFFFL) << 42) | (y & 0xFFFFFL) | ((z & 0x3FFFFFL) << 20);
	}

}
