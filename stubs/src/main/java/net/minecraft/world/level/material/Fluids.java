// Stand-in for Minecraft (net.minecraft.world.level.material.Fluids): only the members this mod calls.
package net.minecraft.world.level.material;

public class Fluids {
}
