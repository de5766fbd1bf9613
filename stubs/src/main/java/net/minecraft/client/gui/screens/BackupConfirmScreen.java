// Stand-in for Minecraft (net.minecraft.client.gui.screens.BackupConfirmScreen): only the members this mod calls.
package net.minecraft.client.gui.screens;

public class BackupConfirmScreen {
	public static class Listener {
	}
}
