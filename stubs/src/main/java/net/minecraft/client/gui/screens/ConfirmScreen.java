// Stand-in for Minecraft (net.minecraft.client.gui.screens.ConfirmScreen): only the members this mod calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
	protected final BooleanConsumer callback;
	private final Component message;

	public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
		super(title);
		this.callback = callback;
		this.message = message;
	}
}
