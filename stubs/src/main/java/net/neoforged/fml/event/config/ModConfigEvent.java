// Stand-in for NeoForge (net.neoforged.fml.event.config.ModConfigEvent): only the members this mod calls.
package net.neoforged.fml.event.config;

public class ModConfigEvent {
	public static class Loading {
	}
}
