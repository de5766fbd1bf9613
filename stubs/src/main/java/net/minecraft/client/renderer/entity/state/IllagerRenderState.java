// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.IllagerRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

public class IllagerRenderState extends ArmedEntityRenderState {
}
