// Stand-in for Minecraft (net.minecraft.client.gui.components.Button): only the members this mod calls.
package net.minecraft.client.gui.components;

public class Button {
	public static class OnPress {
	}
	public static class Plain {
	}
}
