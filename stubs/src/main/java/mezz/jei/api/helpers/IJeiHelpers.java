// Stand-in for JEI (mezz.jei.api.helpers.IJeiHelpers): only the members this mod calls.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

/** JEI's helpers. */
public interface IJeiHelpers {
	IGuiHelper getGuiHelper();

	IFocusFactory getFocusFactory();
}
