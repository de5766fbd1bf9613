// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.WitchRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

public class WitchRenderState extends LivingEntityRenderState {
}
