// Stand-in for Minecraft (net.minecraft.client.renderer.entity.layers.RenderLayer): only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
