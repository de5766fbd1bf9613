// Stand-in for Minecraft (net.minecraft.world.DifficultyInstance): only the members this mod calls.
package net.minecraft.world;

public class DifficultyInstance {
}
