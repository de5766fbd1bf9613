// Stand-in for Minecraft (net.minecraft.client.gui.Font): only the members this mod calls.
package net.minecraft.client.gui;

public class Font {
}
