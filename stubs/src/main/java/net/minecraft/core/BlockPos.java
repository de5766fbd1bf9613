// Stand-in for Minecraft (net.minecraft.core.BlockPos): only the members this mod calls.
package net.minecraft.core;

public class BlockPos {
	public static class MutableBlockPos {
	}
}
