// Stand-in for Minecraft (net.minecraft.world.item.crafting.SingleRecipeInput): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SingleRecipeInput(ItemStack item) implements RecipeInput {
}
