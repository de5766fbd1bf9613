// Stand-in for Minecraft (net.minecraft.client.gui.screens.PauseScreen): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
	private final boolean showPauseMenu;

	public PauseScreen(boolean showPauseMenu) {
		super(Component.translatable("menu.game"));
		this.showPauseMenu = showPauseMenu;
	}

	public boolean showsPauseMenu() {
		return showPauseMenu;
	}
}
