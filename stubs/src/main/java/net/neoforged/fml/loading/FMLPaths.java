// Stand-in for NeoForge (net.neoforged.fml.loading.FMLPaths): only the members this mod calls.
package net.neoforged.fml.loading;

public class FMLPaths {
}
