// Stand-in for Minecraft (net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer): only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * The submit method draws nothing in this stub, while Minecraft's layer draws the items held in
 * each hand.
 */
public class PlayerItemInHandLayer<S extends AvatarRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {
	public PlayerItemInHandLayer(RenderLayerParent<S, M> renderer) {
		super(renderer);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot) {
	}
}
