// Stand-in for Minecraft (net.minecraft.world.item.equipment.trim.ArmorTrim): only the members this mod calls.
package net.minecraft.world.item.equipment.trim;

public class ArmorTrim {
}
