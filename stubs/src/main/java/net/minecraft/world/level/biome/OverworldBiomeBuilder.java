// Stand-in for Minecraft (net.minecraft.world.level.biome.OverworldBiomeBuilder): only the members this mod calls.
package net.minecraft.world.level.biome;

public class OverworldBiomeBuilder {
}
