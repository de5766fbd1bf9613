// Stand-in for Minecraft (net.minecraft.world.item.equipment.ArmorType): only the members this mod calls.
package net.minecraft.world.item.equipment;

public class ArmorType {
}
