// Stand-in for Minecraft (net.minecraft.world.level.material.Fluids): only the members this mod calls.
package net.minecraft.world.level.material;

public class Fluids {
	public static final Fluid EMPTY = new Fluid(false);
	public static final Fluid FLOWING_WATER = new Fluid(false);
	public static final Fluid WATER = new Fluid(true);
	public static final Fluid FLOWING_LAVA = new Fluid(false);
	public static final Fluid LAVA = new Fluid(true);
}
