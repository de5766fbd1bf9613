// Stand-in for Minecraft (net.minecraft.world.level.biome.Biomes): only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Biomes {
	public static final ResourceKey<Biome> BADLANDS = register("badlands");
	public static final ResourceKey<Biome> BAMBOO_JUNGLE = register("bamboo_jungle");
	public static final ResourceKey<Biome> BEACH = register("beach");
	public static final ResourceKey<Biome> BIRCH_FOREST = register("birch_forest");
	public static final ResourceKey<Biome> CHERRY_GROVE = register("cherry_grove");
	public static final ResourceKey<Biome> DARK_FOREST = register("dark_forest");
	public static final ResourceKey<Biome> DEEP_LUKEWARM_OCEAN = register("deep_lukewarm_ocean");
	public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean");
	public static final ResourceKey<Biome> DESERT = register("desert");
	public static final ResourceKey<Biome> FLOWER_FOREST = register("flower_forest");
	public static final ResourceKey<Biome> FOREST = register("forest");
	public static final ResourceKey<Biome> ICE_SPIKES = register("ice_spikes");
	public static final ResourceKey<Biome> MANGROVE_SWAMP = register("mangrove_swamp");
	public static final ResourceKey<Biome> MEADOW = register("meadow");
	public static final ResourceKey<Biome> OLD_GROWTH_BIRCH_FOREST = register("old_growth_birch_forest");
	public static final ResourceKey<Biome> PALE_GARDEN = register("pale_garden");
	public static final ResourceKey<Biome> PLAINS = register("plains");
	public static final ResourceKey<Biome> SAVANNA = register("savanna");
	public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains");
	public static final ResourceKey<Biome> SNOWY_TAIGA = register("snowy_taiga");
	public static final ResourceKey<Biome> SOUL_SAND_VALLEY = register("soul_sand_valley");
	public static final ResourceKey<Biome> STONY_PEAKS = register("stony_peaks");
	public static final ResourceKey<Biome> SUNFLOWER_PLAINS = register("sunflower_plains");
	public static final ResourceKey<Biome> SWAMP = register("swamp");
	public static final ResourceKey<Biome> TAIGA = register("taiga");
	public static final ResourceKey<Biome> WARM_OCEAN = register("warm_ocean");

	private static ResourceKey<Biome> register(String name) {
		return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
	}
}
