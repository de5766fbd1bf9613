// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.FelineRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

public class FelineRenderState extends LivingEntityRenderState {
	public boolean isSitting;
	public boolean isCrouching;
	public float lieDownAmount;
}
