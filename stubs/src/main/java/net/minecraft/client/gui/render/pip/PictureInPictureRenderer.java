// Stand-in for Minecraft (net.minecraft.client.gui.render.pip.PictureInPictureRenderer): only the members this mod calls.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
	private GpuTextureView textureView;

	protected PictureInPictureRenderer() {
	}

	public abstract Class<T> getRenderStateClass();

	protected abstract void renderToTexture(T state, PoseStack poseStack, SubmitNodeCollector collector);

	protected float getTranslateY(int height, int guiScale) {
		return height;
	}

	/**
	 * Adds nothing in this stub, unlike Minecraft, which submits a blit of the rendered texture to
	 * the GUI state.
	 */
	protected void blitTexture(T state, GuiRenderState guiRenderState) {
	}

	protected abstract String getTextureLabel();
}
