// Stand-in for Minecraft (net.minecraft.server.level.WorldGenRegion): only the members this mod calls.
package net.minecraft.server.level;

public class WorldGenRegion {
}
