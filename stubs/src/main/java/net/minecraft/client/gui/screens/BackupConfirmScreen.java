// Stand-in for Minecraft (net.minecraft.client.gui.screens.BackupConfirmScreen): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class BackupConfirmScreen extends Screen {
	private final Listener onProceed;

	public BackupConfirmScreen(Component title, Listener onProceed) {
		super(title);
		this.onProceed = onProceed;
	}

	@FunctionalInterface
	public interface Listener {
		void proceed(boolean backup, boolean eraseCache);
	}
}
