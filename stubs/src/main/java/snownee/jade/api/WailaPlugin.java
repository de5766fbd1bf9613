// Stand-in for Jade (snownee.jade.api.WailaPlugin): only the members this mod calls.
package snownee.jade.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface WailaPlugin {
	String value() default "";
}
