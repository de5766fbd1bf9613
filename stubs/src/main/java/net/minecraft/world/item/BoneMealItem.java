// Stand-in for Minecraft (net.minecraft.world.item.BoneMealItem): only the members this mod calls.
package net.minecraft.world.item;

public class BoneMealItem {
}
