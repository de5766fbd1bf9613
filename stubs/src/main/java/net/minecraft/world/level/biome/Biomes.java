// Stand-in for Minecraft (net.minecraft.world.level.biome.Biomes): only the members this mod calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
