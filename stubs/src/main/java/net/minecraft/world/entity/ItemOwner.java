// Stand-in for Minecraft (net.minecraft.world.entity.ItemOwner): only the members this mod calls.
package net.minecraft.world.entity;

public interface ItemOwner {
}
