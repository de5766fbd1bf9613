// Stand-in for Minecraft (net.minecraft.client.model.animal.feline.AdultFelineModel): only the members this mod calls.
package net.minecraft.client.model.animal.feline;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.FelineRenderState;

public class AdultFelineModel<S extends FelineRenderState> extends EntityModel<S> {
	public AdultFelineModel(ModelPart root) {
		super(root);
	}

	/**
	 * Poses nothing, unlike Minecraft.
	 */
	public void setupAnim(S state) {
	}
}
