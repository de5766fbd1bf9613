// Stand-in for NeoForge (net.neoforged.fml.config.ModConfig): only the members this mod calls.
package net.neoforged.fml.config;

public class ModConfig {
	public static class Type {
	}
}
