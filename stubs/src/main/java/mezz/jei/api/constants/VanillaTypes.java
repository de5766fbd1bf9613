// Stand-in for JEI (mezz.jei.api.constants.VanillaTypes): only the members this mod calls.
package mezz.jei.api.constants;

public class VanillaTypes {
}
