// Stand-in for Minecraft (net.minecraft.world.level.material.FluidState): only the members this mod calls.
package net.minecraft.world.level.material;

public class FluidState {
}
