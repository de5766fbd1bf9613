// Stand-in for Minecraft (net.minecraft.client.renderer.rendertype.RenderSetup): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
}
