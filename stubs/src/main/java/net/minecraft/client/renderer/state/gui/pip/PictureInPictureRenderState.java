// Stand-in for Minecraft (net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState): only the members this mod calls.
package net.minecraft.client.renderer.state.gui.pip;

public interface PictureInPictureRenderState {
}
