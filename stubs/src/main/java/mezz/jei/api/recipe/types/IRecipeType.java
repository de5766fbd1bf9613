// Stand-in for JEI (mezz.jei.api.recipe.types.IRecipeType): only the members this mod calls.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

/** A kind of recipe JEI shows, by id and recipe class. */
public interface IRecipeType<T> {
	Identifier getUid();

	Class<? extends T> getRecipeClass();

	static <T> IRecipeType<T> create(Identifier uid, Class<? extends T> recipeClass) {
		return new Simple<>(uid, recipeClass);
	}

	/** The plain recipe type. */
	record Simple<T>(Identifier getUid, Class<? extends T> getRecipeClass) implements IRecipeType<T> {
	}
}
