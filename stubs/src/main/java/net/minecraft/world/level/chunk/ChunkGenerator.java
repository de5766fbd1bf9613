// Stand-in for Minecraft (net.minecraft.world.level.chunk.ChunkGenerator): only the members this mod calls.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
