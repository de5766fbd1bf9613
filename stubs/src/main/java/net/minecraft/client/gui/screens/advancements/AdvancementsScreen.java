// Stand-in for Minecraft (net.minecraft.client.gui.screens.advancements.AdvancementsScreen): only the members this mod calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends Screen {
	private final ClientAdvancements advancements;

	public AdvancementsScreen(ClientAdvancements advancements) {
		super(Component.translatable("gui.advancements"));
		this.advancements = advancements;
	}
}
