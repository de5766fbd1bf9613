// Stand-in for JEI (mezz.jei.api.helpers.IGuiHelper): only the members this mod calls.
package mezz.jei.api.helpers;

public class IGuiHelper {
}
