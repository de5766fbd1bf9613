// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.ItemEntityRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

public class ItemEntityRenderState extends EntityRenderState {
}
