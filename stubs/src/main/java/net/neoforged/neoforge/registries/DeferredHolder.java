// Stand-in for NeoForge (net.neoforged.neoforge.registries.DeferredHolder): only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T, U> {
}
