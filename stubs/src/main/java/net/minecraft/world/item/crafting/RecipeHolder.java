// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeHolder): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T> {
}
