// Stand-in for Minecraft (net.minecraft.world.level.ChunkPos): only the members this mod calls.
package net.minecraft.world.level;

public class ChunkPos {
}
