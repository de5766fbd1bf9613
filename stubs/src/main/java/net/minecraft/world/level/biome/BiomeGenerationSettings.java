// Stand-in for Minecraft (net.minecraft.world.level.biome.BiomeGenerationSettings): only the members this mod calls.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
	public List<List<Holder<PlacedFeature>>> features() {
		// Always empty here, unlike Minecraft, which lists the biome's features.
		return List.of();
	}
}
