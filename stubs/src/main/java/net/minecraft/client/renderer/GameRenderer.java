// Stand-in for Minecraft (net.minecraft.client.renderer.GameRenderer): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.Camera;

public class GameRenderer {
	private final Camera mainCamera = new Camera();
	private final RenderTarget mainRenderTarget = new RenderTarget();
	private final Lighting lighting = new Lighting();

	public Camera mainCamera() {
		return mainCamera;
	}

	public RenderTarget mainRenderTarget() {
		return mainRenderTarget;
	}

	public Lighting lighting() {
		return lighting;
	}
}
