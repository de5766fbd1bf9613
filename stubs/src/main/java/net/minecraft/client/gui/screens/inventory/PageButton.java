// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.PageButton): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class PageButton {
}
