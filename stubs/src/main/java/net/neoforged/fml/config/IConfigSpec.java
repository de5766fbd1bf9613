// Stand-in for NeoForge (net.neoforged.fml.config.IConfigSpec): only the members this mod calls.
package net.neoforged.fml.config;

public interface IConfigSpec {
	/** Called when a ModConfig is made for this spec. */
	default void onRegistered(ModConfig config) {
	}

	/** Reads the config's file into this spec, as the loader does when the config loads. */
	default void load(java.nio.file.Path file) {
	}
}
