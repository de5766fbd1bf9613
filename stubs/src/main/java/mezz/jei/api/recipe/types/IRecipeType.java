// Stand-in for JEI (mezz.jei.api.recipe.types.IRecipeType): only the members this mod calls.
package mezz.jei.api.recipe.types;

public class IRecipeType<T> {
}
