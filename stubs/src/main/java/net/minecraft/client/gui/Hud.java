// Stand-in for Minecraft (net.minecraft.client.gui.Hud): only the members this mod calls.
package net.minecraft.client.gui;

public class Hud {
}
