// Stand-in for Minecraft (net.minecraft.client.renderer.state.gui.GuiRenderState): only the members this mod calls.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
	private final List<GuiElementRenderState> glyphs = new ArrayList<>();

	public void addGlyphToCurrentLayer(GuiElementRenderState state) {
		glyphs.add(state);
	}
}
