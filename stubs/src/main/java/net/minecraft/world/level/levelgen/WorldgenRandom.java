// Stand-in for Minecraft (net.minecraft.world.level.levelgen.WorldgenRandom): only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class WorldgenRandom {
}
