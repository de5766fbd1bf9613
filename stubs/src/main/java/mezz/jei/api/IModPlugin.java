// Stand-in for JEI (mezz.jei.api.IModPlugin): only the members this mod calls.
package mezz.jei.api;

public interface IModPlugin {
}
