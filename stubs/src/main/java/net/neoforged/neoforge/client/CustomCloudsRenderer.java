// Stand-in for NeoForge (net.neoforged.neoforge.client.CustomCloudsRenderer): only the members this mod calls.
package net.neoforged.neoforge.client;

public class CustomCloudsRenderer {
}
