// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.state.EndPortalRenderState): only the members this mod calls.
package net.minecraft.client.renderer.blockentity.state;
public class EndPortalRenderState extends BlockEntityRenderState {}
