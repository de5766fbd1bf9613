// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T> {
}
