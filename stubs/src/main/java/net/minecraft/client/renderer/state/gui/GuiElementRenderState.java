// Stand-in for Minecraft (net.minecraft.client.renderer.state.gui.GuiElementRenderState): only the members this mod calls.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState {
	void buildVertices(VertexConsumer consumer);

	RenderPipeline pipeline();

	TextureSetup textureSetup();

	ScreenRectangle scissorArea();

	ScreenRectangle bounds();
}
