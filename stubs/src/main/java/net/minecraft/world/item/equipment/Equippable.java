// Stand-in for Minecraft (net.minecraft.world.item.equipment.Equippable): only the members this mod calls.
package net.minecraft.world.item.equipment;

public class Equippable {
}
