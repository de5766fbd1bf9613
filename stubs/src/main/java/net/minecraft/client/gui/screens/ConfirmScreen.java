// Stand-in for Minecraft (net.minecraft.client.gui.screens.ConfirmScreen): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
	protected ConfirmScreen(Component title) {
		super(title);
	}
}
