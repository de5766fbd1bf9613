// Stand-in for Minecraft (net.minecraft.world.level.biome.Climate): only the members this mod calls.
package net.minecraft.world.level.biome;

public class Climate {
	public static long quantizeCoord(float coord) {
		return (long) (coord * 10000.0f);
	}

	public record Parameter(long min, long max) {
	}

	public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion,
			Parameter depth, Parameter weirdness, long offset) {
	}
}
