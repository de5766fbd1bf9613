// Stand-in for Minecraft (net.minecraft.client.gui.screens.TitleScreen): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
	private final boolean fading;
	private final LogoRenderer logoRenderer;

	public TitleScreen() {
		this(false, null);
	}

	public TitleScreen(boolean fading, LogoRenderer logoRenderer) {
		super(Component.translatable("narrator.screen.title"));
		this.fading = fading;
		this.logoRenderer = logoRenderer;
	}
}
