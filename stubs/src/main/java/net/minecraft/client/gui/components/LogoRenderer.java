// Stand-in for Minecraft (net.minecraft.client.gui.components.LogoRenderer): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LogoRenderer {
	private final boolean keepLogoThroughFade;

	public LogoRenderer(boolean keepLogoThroughFade) {
		this.keepLogoThroughFade = keepLogoThroughFade;
	}

	public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, float alpha, int y) {
	}
}
