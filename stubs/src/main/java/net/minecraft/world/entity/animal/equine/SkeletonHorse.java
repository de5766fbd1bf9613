// Stand-in for Minecraft (net.minecraft.world.entity.animal.equine.SkeletonHorse): only the members this mod calls.
package net.minecraft.world.entity.animal.equine;

public class SkeletonHorse {
}
