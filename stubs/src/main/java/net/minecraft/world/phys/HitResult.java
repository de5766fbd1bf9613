// Stand-in for Minecraft (net.minecraft.world.phys.HitResult): only the members this mod calls.
package net.minecraft.world.phys;

public class HitResult {
	public static class Type {
	}
}
