// Stand-in for JEI (mezz.jei.api.recipe.IRecipeManager): only the members this mod calls.
package mezz.jei.api.recipe;

import mezz.jei.api.recipe.types.IRecipeType;

/** The recipes JEI knows. */
public interface IRecipeManager {
	<R> IRecipeLookup<R> createRecipeLookup(IRecipeType<R> recipeType);
}
