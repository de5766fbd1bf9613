// Stand-in for Minecraft (net.minecraft.client.gui.render.TextureSetup): only the members this mod calls.
package net.minecraft.client.gui.render;

public class TextureSetup {
}
