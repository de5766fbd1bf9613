// Stand-in for NeoForge (net.neoforged.neoforge.registries.DeferredItem): only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredItem<T> {
}
