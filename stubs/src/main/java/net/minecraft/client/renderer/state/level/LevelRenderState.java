// Stand-in for Minecraft (net.minecraft.client.renderer.state.level.LevelRenderState): only the members this mod calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
	public final CameraRenderState cameraRenderState = new CameraRenderState();
}
