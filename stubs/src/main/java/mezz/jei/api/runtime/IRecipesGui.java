// Stand-in for JEI (mezz.jei.api.runtime.IRecipesGui): only the members this mod calls.
package mezz.jei.api.runtime;

import java.util.List;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.types.IRecipeType;

/** JEI's recipe screen. */
public interface IRecipesGui {
	<V> void show(IFocus<V> focus);

	void showTypes(List<IRecipeType<?>> recipeTypes);
}
