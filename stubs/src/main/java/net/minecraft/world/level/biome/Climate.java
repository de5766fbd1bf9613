// Stand-in for Minecraft (net.minecraft.world.level.biome.Climate): only the members this mod calls.
package net.minecraft.world.level.biome;

public class Climate {
	public static class ParameterPoint {
	}
}
