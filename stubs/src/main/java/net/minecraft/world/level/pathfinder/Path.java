// Stand-in for Minecraft (net.minecraft.world.level.pathfinder.Path): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public class Path {
}
