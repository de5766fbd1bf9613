// Stand-in for JEI (mezz.jei.api.constants.RecipeTypes): only the members this mod calls.
package mezz.jei.api.constants;

public class RecipeTypes {
}
