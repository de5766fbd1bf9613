// Stand-in for NeoForge (net.neoforged.neoforge.common.NeoForge): only the members this mod calls.
package net.neoforged.neoforge.common;

public class NeoForge {
}
