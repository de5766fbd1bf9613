// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.PageButton): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PageButton extends Button {
	private final boolean isForward;
	private final boolean playTurnSound;

	public PageButton(int x, int y, boolean isForward, Button.OnPress onPress, boolean playTurnSound) {
		super(x, y, 23, 13, Component.empty(), onPress, DEFAULT_NARRATION);
		this.isForward = isForward;
		this.playTurnSound = playTurnSound;
	}
}
