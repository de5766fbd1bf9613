// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeType): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeType {
}
