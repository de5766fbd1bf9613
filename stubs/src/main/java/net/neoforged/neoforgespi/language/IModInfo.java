// Stand-in for NeoForge (net.neoforged.neoforgespi.language.IModInfo): only the members this mod calls.
package net.neoforged.neoforgespi.language;

public class IModInfo {
}
