// Stand-in for Minecraft (net.minecraft.world.level.biome.OverworldBiomeBuilder): only the members this mod calls.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;

public class OverworldBiomeBuilder {
	/**
	 * Emits nothing; Minecraft emits every overworld biome.
	 */
	public void addBiomes(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> output) {
	}
}
