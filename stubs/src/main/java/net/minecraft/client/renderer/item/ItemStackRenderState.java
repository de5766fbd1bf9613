// Stand-in for Minecraft (net.minecraft.client.renderer.item.ItemStackRenderState): only the members this mod calls.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
