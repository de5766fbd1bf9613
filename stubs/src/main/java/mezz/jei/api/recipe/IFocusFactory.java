// Stand-in for JEI (mezz.jei.api.recipe.IFocusFactory): only the members this mod calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

/** Makes foci. */
public interface IFocusFactory {
	<V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient);
}
