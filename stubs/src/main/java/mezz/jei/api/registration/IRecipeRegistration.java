// Stand-in for JEI (mezz.jei.api.registration.IRecipeRegistration): only the members this mod calls.
package mezz.jei.api.registration;

public class IRecipeRegistration {
}
