// Stand-in for Minecraft (net.minecraft.client.gui.GuiGraphicsExtractor): only the members this mod calls.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
