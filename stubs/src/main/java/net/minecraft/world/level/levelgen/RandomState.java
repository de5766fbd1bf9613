// Stand-in for Minecraft (net.minecraft.world.level.levelgen.RandomState): only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class RandomState {
}
