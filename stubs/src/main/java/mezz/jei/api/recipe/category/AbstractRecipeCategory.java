// Stand-in for JEI (mezz.jei.api.recipe.category.AbstractRecipeCategory): only the members this mod calls.
package mezz.jei.api.recipe.category;

public class AbstractRecipeCategory<T> {
}
