// Stand-in for Plasmo Voice (su.plo.voice.api.addon.annotation.Addon): only the members this mod calls.
package su.plo.voice.api.addon.annotation;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Addon {
	String authors() default "";
	String id() default "";
	String name() default "";
	String version() default "";
}
