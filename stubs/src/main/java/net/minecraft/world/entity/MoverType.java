// Stand-in for Minecraft (net.minecraft.world.entity.MoverType): only the members this mod calls.
package net.minecraft.world.entity;

public enum MoverType {
	SELF
}
