// Stand-in for Minecraft (net.minecraft.client.gui.components.AbstractContainerWidget): only the members this mod calls.
package net.minecraft.client.gui.components;

public class AbstractContainerWidget {
}
