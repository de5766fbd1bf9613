// Stand-in for NeoForge (net.neoforged.neoforge.client.gui.ConfigurationScreen): only the members this mod calls.
package net.neoforged.neoforge.client.gui;

public class ConfigurationScreen {
	public static class ConfigurationSectionScreen {
	}
}
