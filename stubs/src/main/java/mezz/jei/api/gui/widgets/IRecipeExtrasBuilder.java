// Stand-in for JEI (mezz.jei.api.gui.widgets.IRecipeExtrasBuilder): only the members this mod calls.
package mezz.jei.api.gui.widgets;

/** Adds widgets to a recipe's screen. */
public interface IRecipeExtrasBuilder {
	IRecipeArrowWidget addRecipeArrow();
}
