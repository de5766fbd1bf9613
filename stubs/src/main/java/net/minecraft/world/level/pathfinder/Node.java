// Stand-in for Minecraft (net.minecraft.world.level.pathfinder.Node): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public class Node {
}
