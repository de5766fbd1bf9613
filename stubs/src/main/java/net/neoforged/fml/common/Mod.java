// Stand-in for NeoForge (net.neoforged.fml.common.Mod): only the members this mod calls.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Mod {
	net.neoforged.api.distmarker.Dist dist();
	String value() default "";
}
