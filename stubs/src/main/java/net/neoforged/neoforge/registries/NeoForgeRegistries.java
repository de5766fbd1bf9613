// Stand-in for NeoForge (net.neoforged.neoforge.registries.NeoForgeRegistries): only the members this mod calls.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
	public static class Keys {
	}
}
