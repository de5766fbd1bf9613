// Stand-in for Minecraft (net.minecraft.client.gui.components.events.GuiEventListener): only the members this mod calls.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
