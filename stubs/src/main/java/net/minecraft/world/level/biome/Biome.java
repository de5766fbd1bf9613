// Stand-in for Minecraft (net.minecraft.world.level.biome.Biome): only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttribute;

public class Biome {
	private final float baseTemperature;
	private final boolean hasPrecipitation;
	private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings();
	private final ModifiedAttributes modifiedAttributes = new ModifiedAttributes();

	public Biome(float baseTemperature, boolean hasPrecipitation) {
		this.baseTemperature = baseTemperature;
		this.hasPrecipitation = hasPrecipitation;
	}

	public float getBaseTemperature() {
		return baseTemperature;
	}

	public boolean hasPrecipitation() {
		return hasPrecipitation;
	}

	/**
	 * Ignores pos and seaLevel, so height never turns rain to snow, as it does in the game, which
	 * cools the temperature above sea level.
	 */
	public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
		if (!hasPrecipitation) return Precipitation.NONE;
		return baseTemperature < 0.15f ? Precipitation.SNOW : Precipitation.RAIN;
	}

	public BiomeGenerationSettings getGenerationSettings() {
		return generationSettings;
	}

	public ModifiedAttributes getModifiedEnvironmentAttributes() {
		return modifiedAttributes;
	}

	public enum Precipitation {
		NONE, RAIN, SNOW
	}

	/** The biome's environment attributes after its modifiers. */
	public static final class ModifiedAttributes {
		public <T> T applyModifier(EnvironmentAttribute<T> attribute, T base) {
			return base;
		}
	}
}
