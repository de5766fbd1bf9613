// Stand-in for Minecraft (net.minecraft.world.item.equipment.EquipmentAssets): only the members this mod calls.
package net.minecraft.world.item.equipment;

public class EquipmentAssets {
}
