// Stand-in for NeoForge (net.neoforged.bus.api.SubscribeEvent): only the members this mod calls.
package net.neoforged.bus.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SubscribeEvent {
	net.neoforged.bus.api.EventPriority priority();
}
