// Stand-in for JEI (mezz.jei.api.recipe.RecipeIngredientRole): only the members this mod calls.
package mezz.jei.api.recipe;

/** What an ingredient is to a recipe. */
public enum RecipeIngredientRole {
	INPUT,
	OUTPUT,
	CATALYST
}
