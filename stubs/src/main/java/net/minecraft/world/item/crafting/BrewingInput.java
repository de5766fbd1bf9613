// Stand-in for Minecraft (net.minecraft.world.item.crafting.BrewingInput): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record BrewingInput(ItemStack input, ItemStack ingredient) implements RecipeInput {
}
