// Stand-in for Minecraft (net.minecraft.world.level.redstone.Orientation): only the members this mod calls.
package net.minecraft.world.level.redstone;

public class Orientation {
}
