// Stand-in for Minecraft (net.minecraft.world.item.crafting.Recipe): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class Recipe<T> {
}
