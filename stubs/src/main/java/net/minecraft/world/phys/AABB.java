// Stand-in for Minecraft (net.minecraft.world.phys.AABB): only the members this mod calls.
package net.minecraft.world.phys;

public class AABB {
}
