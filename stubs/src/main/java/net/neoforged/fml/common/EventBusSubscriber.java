// Stand-in for NeoForge (net.neoforged.fml.common.EventBusSubscriber): only the members this mod calls.
package net.neoforged.fml.common;

import net.neoforged.api.distmarker.Dist;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface EventBusSubscriber {
	String modid() default "";

	Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
}
