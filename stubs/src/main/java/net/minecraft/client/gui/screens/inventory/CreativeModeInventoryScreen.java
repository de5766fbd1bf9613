// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
	public static class ItemPickerMenu {
	}
}
