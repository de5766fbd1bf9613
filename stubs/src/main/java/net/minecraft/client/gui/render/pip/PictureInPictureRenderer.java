// Stand-in for Minecraft (net.minecraft.client.gui.render.pip.PictureInPictureRenderer): only the members this mod calls.
package net.minecraft.client.gui.render.pip;

public class PictureInPictureRenderer<T> {
}
