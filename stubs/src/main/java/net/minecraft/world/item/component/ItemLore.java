// Stand-in for Minecraft (net.minecraft.world.item.component.ItemLore): only the members this mod calls.
package net.minecraft.world.item.component;

public class ItemLore {
}
