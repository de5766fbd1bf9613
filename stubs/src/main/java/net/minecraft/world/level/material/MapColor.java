// Stand-in for Minecraft (net.minecraft.world.level.material.MapColor): only the members this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
	public static class Brightness {
	}
}
