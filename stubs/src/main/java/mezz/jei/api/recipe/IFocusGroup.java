// Stand-in for JEI (mezz.jei.api.recipe.IFocusGroup): only the members this mod calls.
package mezz.jei.api.recipe;

/** The foci a recipe is shown for. */
public interface IFocusGroup {
}
