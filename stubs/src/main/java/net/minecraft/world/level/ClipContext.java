// Stand-in for Minecraft (net.minecraft.world.level.ClipContext): only the members this mod calls.
package net.minecraft.world.level;

public class ClipContext {
	public static class Block {
	}
	public static class Fluid {
	}
}
