// Stand-in for JEI (mezz.jei.api.ingredients.IIngredientType): only the members this mod calls.
package mezz.jei.api.ingredients;

/** A kind of ingredient (item stacks, fluids, ...). */
public interface IIngredientType<T> {
	Class<? extends T> getIngredientClass();
}
