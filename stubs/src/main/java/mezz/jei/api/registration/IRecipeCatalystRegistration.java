// Stand-in for JEI (mezz.jei.api.registration.IRecipeCatalystRegistration): only the members this mod calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Where a plugin names the items that craft a recipe type. */
public interface IRecipeCatalystRegistration {
	void addCraftingStation(IRecipeType<?> recipeType, ItemLike... items);

	void addCraftingStation(IRecipeType<?> recipeType, ItemStack... stacks);
}
