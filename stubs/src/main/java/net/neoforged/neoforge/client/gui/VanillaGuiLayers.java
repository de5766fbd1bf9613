// Stand-in for NeoForge (net.neoforged.neoforge.client.gui.VanillaGuiLayers): only the members this mod calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
