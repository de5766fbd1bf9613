// Stand-in for NeoForge (net.neoforged.fml.config.ModConfigs): only the members this mod calls.
package net.neoforged.fml.config;

public class ModConfigs {
}
