// Stand-in for NeoForge (net.neoforged.neoforge.client.gui.GuiLayer): only the members this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface GuiLayer {
	void render(GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker);
}
