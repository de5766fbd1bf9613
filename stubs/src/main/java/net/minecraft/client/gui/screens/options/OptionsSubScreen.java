// Stand-in for Minecraft (net.minecraft.client.gui.screens.options.OptionsSubScreen): only the members this mod calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
	protected final Screen lastScreen;
	protected final Options options;
	protected OptionsList list;
	protected final HeaderAndFooterLayout layout = new HeaderAndFooterLayout();

	public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
		super(title);
		this.lastScreen = lastScreen;
		this.options = options;
	}

	@Override
	protected void init() {
		addTitle();
		addContents();
		addFooter();
		repositionElements();
	}

	protected void addTitle() {
	}

	protected void addContents() {
		addOptions();
	}

	protected abstract void addOptions();

	/**
	 * Adds no footer here, while Minecraft adds a Done button that returns to the last screen.
	 */
	protected void addFooter() {
	}

	@Override
	protected void repositionElements() {
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(lastScreen);
	}
}
