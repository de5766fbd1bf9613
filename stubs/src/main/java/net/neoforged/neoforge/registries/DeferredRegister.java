// Stand-in for NeoForge (net.neoforged.neoforge.registries.DeferredRegister): only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
	public static class Blocks {
	}
	public static class DataComponents {
	}
	public static class Entities {
	}
	public static class Items {
	}
}
