// Stand-in for JEI (mezz.jei.api.recipe.IRecipeLookup): only the members this mod calls.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

/** A query for the recipes of a type. */
public interface IRecipeLookup<R> {
	Stream<R> get();
}
