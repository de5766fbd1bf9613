// Stand-in for Minecraft (net.minecraft.client.resources.metadata.gui.GuiSpriteScaling): only the members this mod calls.
package net.minecraft.client.resources.metadata.gui;

public interface GuiSpriteScaling {
	record Stretch() implements GuiSpriteScaling {
	}

	record NineSlice(int width, int height, Border border) implements GuiSpriteScaling {
		public record Border(int left, int top, int right, int bottom) {
		}
	}
}
