// Stand-in for Minecraft (net.minecraft.core.QuartPos): only the members this mod calls.
package net.minecraft.core;

public final class QuartPos {
	public static int fromBlock(int block) {
		return block >> 2;
	}
}
