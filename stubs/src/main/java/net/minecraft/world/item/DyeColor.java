// Stand-in for Minecraft (net.minecraft.world.item.DyeColor): only the members this mod calls.
package net.minecraft.world.item;

public class DyeColor {
}
