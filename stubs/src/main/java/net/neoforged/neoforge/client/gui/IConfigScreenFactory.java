// Stand-in for NeoForge (net.neoforged.neoforge.client.gui.IConfigScreenFactory): only the members this mod calls.
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}
