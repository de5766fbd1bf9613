// Stand-in for Minecraft (net.minecraft.world.Difficulty): only the members this mod calls.
package net.minecraft.world;

public class Difficulty {
}
