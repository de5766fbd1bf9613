// Stand-in for Minecraft (net.minecraft.world.entity.animal.happyghast.HappyGhast): only the members this mod calls.
package net.minecraft.world.entity.animal.happyghast;

public class HappyGhast {
}
