// Stand-in for Minecraft (net.minecraft.client.gui.screens.Screen): only the members this mod calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
