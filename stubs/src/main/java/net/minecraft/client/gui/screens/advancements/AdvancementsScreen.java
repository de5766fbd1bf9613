// Stand-in for Minecraft (net.minecraft.client.gui.screens.advancements.AdvancementsScreen): only the members this mod calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementsScreen {
}
