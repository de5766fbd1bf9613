// Stand-in for JEI (mezz.jei.api.runtime.IJeiRuntime): only the members this mod calls.
package mezz.jei.api.runtime;

public class IJeiRuntime {
}
