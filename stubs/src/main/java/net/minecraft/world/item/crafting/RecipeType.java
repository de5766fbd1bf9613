// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeType): only the members this mod calls.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
	RecipeType<Recipe<CraftingInput>> CRAFTING = new RecipeType<>() {};
	RecipeType<Recipe<SingleRecipeInput>> SMELTING = new RecipeType<>() {};
	RecipeType<Recipe<SingleRecipeInput>> BLASTING = new RecipeType<>() {};
	RecipeType<Recipe<SmithingRecipeInput>> SMITHING = new RecipeType<>() {};
	RecipeType<BrewingRecipe> BREWING = new RecipeType<>() {};
}
