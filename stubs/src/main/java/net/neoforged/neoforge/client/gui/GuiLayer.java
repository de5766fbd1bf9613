// Stand-in for NeoForge (net.neoforged.neoforge.client.gui.GuiLayer): only the members this mod calls.
package net.neoforged.neoforge.client.gui;

public class GuiLayer {
}
