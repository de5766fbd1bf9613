// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.WolfRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

public class WolfRenderState extends LivingEntityRenderState {
	public boolean isSitting;
	public float shakeAnim;
}
