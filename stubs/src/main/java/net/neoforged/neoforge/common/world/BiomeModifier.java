// Stand-in for NeoForge (net.neoforged.neoforge.common.world.BiomeModifier): only the members this mod calls.
package net.neoforged.neoforge.common.world;

public interface BiomeModifier {
}
