// Stand-in for Minecraft (net.minecraft.world.item.Rarity): only the members this mod calls.
package net.minecraft.world.item;

public enum Rarity { COMMON, UNCOMMON, RARE, EPIC }
