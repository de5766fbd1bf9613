// Stand-in for Minecraft (net.minecraft.client.gui.Gui): only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
	public final Hud hud = new Hud();
	private Screen screen;

	public Screen screen() {
		return screen;
	}

	/**
	 * The new screen, unless a listener of its opening cancels or swaps it: the old one is closed and removed, the
	 * new one laid out at the window's GUI size.
	 */
	public void setScreen(Screen screen) {
		if (screen != null) {
			ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(this.screen, screen));
			if (opening.isCanceled()) return;
			screen = opening.getNewScreen();
		}
		Screen old = this.screen;
		if (old != null && old != screen) {
			NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
			old.removed();
		}
		this.screen = screen;
		Window window = Minecraft.getInstance().getWindow();
		if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
	}
}
