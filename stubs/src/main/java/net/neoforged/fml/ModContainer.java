// Stand-in for NeoForge (net.neoforged.fml.ModContainer): only the members this mod calls.
package net.neoforged.fml;

public class ModContainer {
}
