// Stand-in for Minecraft (net.minecraft.world.level.chunk.LevelChunkSection): only the members this mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
