// Stand-in for Minecraft (net.minecraft.client.renderer.state.gui.GuiElementRenderState): only the members this mod calls.
package net.minecraft.client.renderer.state.gui;

public interface GuiElementRenderState {
}
