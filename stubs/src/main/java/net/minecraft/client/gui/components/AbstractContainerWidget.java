// Stand-in for Minecraft (net.minecraft.client.gui.components.AbstractContainerWidget): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerWidget extends AbstractScrollArea implements ContainerEventHandler {
	private GuiEventListener focused;

	public AbstractContainerWidget(int x, int y, int width, int height, Component message, ScrollbarSettings settings) {
		super(x, y, width, height, message, settings);
	}

	@Override
	public GuiEventListener getFocused() {
		return focused;
	}

	/**
	 * Only stores the listener, whereas Minecraft also unfocuses the old child and focuses the new
	 * one.
	 */
	@Override
	public void setFocused(GuiEventListener focused) {
		this.focused = focused;
	}
}
