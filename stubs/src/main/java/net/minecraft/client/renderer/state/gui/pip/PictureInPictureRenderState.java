// Stand-in for Minecraft (net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState): only the members this mod calls.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface PictureInPictureRenderState {
	static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, ScreenRectangle scissorArea) {
		ScreenRectangle bounds = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
		return scissorArea != null ? scissorArea.intersection(bounds) : bounds;
	}

	int x0();

	int x1();

	int y0();

	int y1();

	float scale();

	ScreenRectangle scissorArea();

	ScreenRectangle bounds();
}
