// Stand-in for JEI (mezz.jei.api.registration.IRecipeCategoryRegistration): only the members this mod calls.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

/** Where a plugin adds its recipe categories. */
public interface IRecipeCategoryRegistration {
	IJeiHelpers getJeiHelpers();

	void addRecipeCategories(AbstractRecipeCategory<?>... recipeCategories);
}
