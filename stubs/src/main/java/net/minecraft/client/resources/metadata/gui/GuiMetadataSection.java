// Stand-in for Minecraft (net.minecraft.client.resources.metadata.gui.GuiMetadataSection): only the members this mod calls.
package net.minecraft.client.resources.metadata.gui;

public class GuiMetadataSection {
}
