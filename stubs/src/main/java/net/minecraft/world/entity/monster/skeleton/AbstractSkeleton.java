// Stand-in for Minecraft (net.minecraft.world.entity.monster.skeleton.AbstractSkeleton): only the members this mod calls.
package net.minecraft.world.entity.monster.skeleton;

public class AbstractSkeleton {
}
