// Stand-in for Minecraft (net.minecraft.world.item.crafting.BrewingRecipe): only the members this mod calls.
package net.minecraft.world.item.crafting;

public interface BrewingRecipe extends Recipe<BrewingInput> {
}
