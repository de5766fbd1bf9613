// Stand-in for Minecraft (net.minecraft.world.entity.projectile.arrow.AbstractArrow): only the members this mod calls.
package net.minecraft.world.entity.projectile.arrow;

public class AbstractArrow {
}
