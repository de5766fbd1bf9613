// Stand-in for JEI (mezz.jei.api.gui.widgets.IRecipeArrowWidget): only the members this mod calls.
package mezz.jei.api.gui.widgets;

/** The arrow between a recipe's inputs and outputs. */
public interface IRecipeArrowWidget {
	IRecipeArrowWidget setPosition(int x, int y);
}
