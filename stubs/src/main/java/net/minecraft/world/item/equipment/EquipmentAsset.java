// Stand-in for Minecraft (net.minecraft.world.item.equipment.EquipmentAsset): only the members this mod calls.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
