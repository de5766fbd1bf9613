// Stand-in for Minecraft (net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball): only the members this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class LargeFireball {
}
