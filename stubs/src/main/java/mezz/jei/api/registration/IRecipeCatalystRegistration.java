// Stand-in for JEI (mezz.jei.api.registration.IRecipeCatalystRegistration): only the members this mod calls.
package mezz.jei.api.registration;

public class IRecipeCatalystRegistration {
}
