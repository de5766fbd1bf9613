// Stand-in for NeoForge (net.neoforged.neoforge.registries.datamaps.builtin.NeoForgeDataMaps): only the members this mod calls.
package net.neoforged.neoforge.registries.datamaps.builtin;

public class NeoForgeDataMaps {
}
