// Stand-in for Minecraft (net.minecraft.world.entity.Avatar): only the members this mod calls.
package net.minecraft.world.entity;

public class Avatar {
}
