// Stand-in for Minecraft (net.minecraft.world.level.pathfinder.PathType): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public class PathType {
}
