// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeInput): only the members this mod calls.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
