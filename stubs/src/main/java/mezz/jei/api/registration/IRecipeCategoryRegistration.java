// Stand-in for JEI (mezz.jei.api.registration.IRecipeCategoryRegistration): only the members this mod calls.
package mezz.jei.api.registration;

public class IRecipeCategoryRegistration {
}
