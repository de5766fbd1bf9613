// Stand-in for Minecraft (net.minecraft.client.renderer.rendertype.RenderType): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
