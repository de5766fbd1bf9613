// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.EquineRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

public class EquineRenderState extends LivingEntityRenderState {
	public float standAnimation;
	public float eatAnimation;
	public float feedingAnimation;
}
