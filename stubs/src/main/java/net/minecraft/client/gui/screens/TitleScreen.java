// Stand-in for Minecraft (net.minecraft.client.gui.screens.TitleScreen): only the members this mod calls.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
