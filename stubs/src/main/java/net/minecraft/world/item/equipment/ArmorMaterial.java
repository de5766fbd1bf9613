// Stand-in for Minecraft (net.minecraft.world.item.equipment.ArmorMaterial): only the members this mod calls.
package net.minecraft.world.item.equipment;

public class ArmorMaterial {
}
