// Stand-in for Minecraft (net.minecraft.client.renderer.state.gui.GuiRenderState): only the members this mod calls.
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
}
