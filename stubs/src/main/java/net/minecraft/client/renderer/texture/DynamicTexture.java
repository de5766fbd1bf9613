// Stand-in for Minecraft (net.minecraft.client.renderer.texture.DynamicTexture): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
