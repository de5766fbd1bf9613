// Stand-in for NeoForge (net.neoforged.fml.ModList): only the members this mod calls.
package net.neoforged.fml;

public class ModList {
}
