// Stand-in for JEI (mezz.jei.api.IModPlugin): only the members this mod calls.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.resources.Identifier;

/** A JEI plugin: registers categories, recipes and catalysts, and hears when the runtime comes and goes. */
public interface IModPlugin {
	Identifier getPluginUid();

	default void registerCategories(IRecipeCategoryRegistration registration) {
	}

	default void registerRecipes(IRecipeRegistration registration) {
	}

	default void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
	}

	default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
	}

	default void onRuntimeUnavailable() {
	}
}
