// Stand-in for JEI (mezz.jei.api.gui.builder.IRecipeLayoutBuilder): only the members this mod calls.
package mezz.jei.api.gui.builder;

public class IRecipeLayoutBuilder {
}
