// Stand-in for Minecraft (net.minecraft.client.gui.components.OptionsList): only the members this mod calls.
package net.minecraft.client.gui.components;

public class OptionsList {
	public static class AbstractEntry {
	}
}
