// Stand-in for Minecraft (net.minecraft.client.gui.narration.NarrationElementOutput): only the members this mod calls.
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
