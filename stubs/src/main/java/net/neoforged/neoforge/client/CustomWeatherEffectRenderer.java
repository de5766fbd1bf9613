// Stand-in for NeoForge (net.neoforged.neoforge.client.CustomWeatherEffectRenderer): only the members this mod calls.
package net.neoforged.neoforge.client;

public class CustomWeatherEffectRenderer {
}
