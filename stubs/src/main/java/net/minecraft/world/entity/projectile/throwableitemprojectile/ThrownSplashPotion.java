// Stand-in for Minecraft (net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion): only the members this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownSplashPotion {
}
