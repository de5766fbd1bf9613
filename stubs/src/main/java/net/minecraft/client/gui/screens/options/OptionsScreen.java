// Stand-in for Minecraft (net.minecraft.client.gui.screens.options.OptionsScreen): only the members this mod calls.
package net.minecraft.client.gui.screens.options;

public class OptionsScreen {
}
