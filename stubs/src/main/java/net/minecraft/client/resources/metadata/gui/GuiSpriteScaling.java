// Stand-in for Minecraft (net.minecraft.client.resources.metadata.gui.GuiSpriteScaling): only the members this mod calls.
package net.minecraft.client.resources.metadata.gui;

public class GuiSpriteScaling {
	public static class NineSlice {
		public static class Border {
		}
	}
}
