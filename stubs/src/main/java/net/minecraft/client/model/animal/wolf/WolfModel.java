// Stand-in for Minecraft (net.minecraft.client.model.animal.wolf.WolfModel): only the members this mod calls.
package net.minecraft.client.model.animal.wolf;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.WolfRenderState;

public class WolfModel extends EntityModel<WolfRenderState> {
	public WolfModel(ModelPart root) {
		super(root);
	}

	/**
	 * Poses nothing, unlike Minecraft.
	 */
	public void setupAnim(WolfRenderState state) {
	}
}
