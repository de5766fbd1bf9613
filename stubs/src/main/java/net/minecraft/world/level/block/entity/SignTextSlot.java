// Stand-in for Minecraft (net.minecraft.world.level.block.entity.SignTextSlot): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {
	FRONT, BACK
}
