// Stand-in for JEI (mezz.jei.api.recipe.IFocus): only the members this mod calls.
package mezz.jei.api.recipe;

/** An ingredient JEI looks up recipes for, in a role. */
public interface IFocus<V> {
	RecipeIngredientRole getRole();

	V getValue();
}
