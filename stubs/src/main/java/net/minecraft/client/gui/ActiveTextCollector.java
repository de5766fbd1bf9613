// Stand-in for Minecraft (net.minecraft.client.gui.ActiveTextCollector): only the members this mod calls.
package net.minecraft.client.gui;

public interface ActiveTextCollector {
}
