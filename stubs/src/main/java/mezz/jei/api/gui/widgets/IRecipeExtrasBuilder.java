// Stand-in for JEI (mezz.jei.api.gui.widgets.IRecipeExtrasBuilder): only the members this mod calls.
package mezz.jei.api.gui.widgets;

public class IRecipeExtrasBuilder {
}
