// Stand-in for Minecraft (net.minecraft.world.item.MapItem): only the members this mod calls.
package net.minecraft.world.item;

public class MapItem {
}
