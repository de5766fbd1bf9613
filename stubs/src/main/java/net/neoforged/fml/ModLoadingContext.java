// Stand-in for NeoForge (net.neoforged.fml.ModLoadingContext): only the members this mod calls.
package net.neoforged.fml;

public class ModLoadingContext {
}
