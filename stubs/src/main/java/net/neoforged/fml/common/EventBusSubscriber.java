// Stand-in for NeoForge (net.neoforged.fml.common.EventBusSubscriber): only the members this mod calls.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber {
	String modid() default "";
	net.neoforged.api.distmarker.Dist value();
}
