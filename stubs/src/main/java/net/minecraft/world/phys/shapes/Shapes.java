// Stand-in for Minecraft (net.minecraft.world.phys.shapes.Shapes): only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
