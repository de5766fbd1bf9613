// Stand-in for Minecraft (net.minecraft.world.item.ItemUseAnimation): only the members this mod calls.
package net.minecraft.world.item;

public enum ItemUseAnimation { NONE, EAT, DRINK, BOW, TOOT_HORN }
