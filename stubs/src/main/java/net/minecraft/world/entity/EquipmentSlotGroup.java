// Stand-in for Minecraft (net.minecraft.world.entity.EquipmentSlotGroup): only the members this mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
	MAINHAND
}
