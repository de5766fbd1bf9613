// Stand-in for Minecraft (net.minecraft.world.phys.Vec2): only the members this mod calls.
package net.minecraft.world.phys;

public class Vec2 {
}
