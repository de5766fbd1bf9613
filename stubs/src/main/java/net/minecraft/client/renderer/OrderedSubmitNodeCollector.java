// Stand-in for Minecraft (net.minecraft.client.renderer.OrderedSubmitNodeCollector): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public interface OrderedSubmitNodeCollector {
	void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

	void submitModel(Model<?> model, Object state, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords,
			int tintColor, TextureAtlasSprite sprite, int outlineColor);

	void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords, TextureAtlasSprite sprite);

	default void submitSpecial(Identifier phase, CustomFeatureRenderer.Submit submit) {
	}
}
