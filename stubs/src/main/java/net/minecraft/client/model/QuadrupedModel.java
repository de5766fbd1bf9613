// Stand-in for Minecraft (net.minecraft.client.model.QuadrupedModel): only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class QuadrupedModel<T extends LivingEntityRenderState> extends EntityModel<T> {
	protected QuadrupedModel(ModelPart root) {
		super(root);
	}

	/**
	 * Poses nothing, unlike Minecraft.
	 */
	public void setupAnim(T state) {
	}
}
