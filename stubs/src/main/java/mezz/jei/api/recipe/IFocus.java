// Stand-in for JEI (mezz.jei.api.recipe.IFocus): only the members this mod calls.
package mezz.jei.api.recipe;

public class IFocus<T> {
}
