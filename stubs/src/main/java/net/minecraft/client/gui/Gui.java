// Stand-in for Minecraft (net.minecraft.client.gui.Gui): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
	public final Hud hud = new Hud();
	private Screen screen;

	public Screen screen() {
		return screen;
	}

	public void setScreen(Screen screen) {
		this.screen = screen;
	}
}
