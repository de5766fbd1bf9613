// Stand-in for Minecraft (net.minecraft.client.gui.navigation.ScreenRectangle): only the members this mod calls.
package net.minecraft.client.gui.navigation;

public class ScreenRectangle {
}
