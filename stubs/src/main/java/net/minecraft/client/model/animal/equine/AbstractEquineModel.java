// Stand-in for Minecraft (net.minecraft.client.model.animal.equine.AbstractEquineModel): only the members this mod calls.
package net.minecraft.client.model.animal.equine;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EquineRenderState;

public abstract class AbstractEquineModel<T extends EquineRenderState> extends EntityModel<T> {
	protected AbstractEquineModel(ModelPart root) {
		super(root);
	}

	/**
	 * Poses nothing, unlike Minecraft.
	 */
	public void setupAnim(T state) {
	}
}
