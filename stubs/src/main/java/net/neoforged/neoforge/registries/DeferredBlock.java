// Stand-in for NeoForge (net.neoforged.neoforge.registries.DeferredBlock): only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
