// Stand-in for JEI (mezz.jei.api.registration.IRecipeRegistration): only the members this mod calls.
package mezz.jei.api.registration;

import java.util.List;
import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** Where a plugin adds its recipes and info pages. */
public interface IRecipeRegistration {
	<T> void addRecipes(IRecipeType<T> recipeType, List<T> recipes);

	void addIngredientInfo(ItemLike item, Component... descriptionComponents);
}
