// Stand-in for JEI (mezz.jei.api.gui.builder.IRecipeLayoutBuilder): only the members this mod calls.
package mezz.jei.api.gui.builder;

import mezz.jei.api.gui.ingredient.IRecipeSlotBuilder;

/** Lays out a recipe's slots. */
public interface IRecipeLayoutBuilder {
	IRecipeSlotBuilder addInputSlot(int x, int y);

	IRecipeSlotBuilder addOutputSlot(int x, int y);

	void setShapeless(int x, int y);
}
