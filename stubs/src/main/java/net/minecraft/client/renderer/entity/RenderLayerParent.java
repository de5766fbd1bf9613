// Stand-in for Minecraft (net.minecraft.client.renderer.entity.RenderLayerParent): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T, U> {
}
