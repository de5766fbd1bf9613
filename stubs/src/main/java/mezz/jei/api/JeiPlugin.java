// Stand-in for JEI (mezz.jei.api.JeiPlugin): only the members this mod calls.
package mezz.jei.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface JeiPlugin {
}
