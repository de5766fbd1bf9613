// Stand-in for JEI (mezz.jei.api.runtime.IJeiRuntime): only the members this mod calls.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

/** The running JEI. */
public interface IJeiRuntime {
	IJeiHelpers getJeiHelpers();

	IRecipesGui getRecipesGui();

	IRecipeManager getRecipeManager();
}
