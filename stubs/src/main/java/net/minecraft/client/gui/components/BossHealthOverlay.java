// Stand-in for Minecraft (net.minecraft.client.gui.components.BossHealthOverlay): only the members this mod calls.
package net.minecraft.client.gui.components;

public class BossHealthOverlay {
}
