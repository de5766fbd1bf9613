// Stand-in for Minecraft (net.minecraft.client.model.EntityModel): only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<T extends EntityRenderState> extends Model<T> {
	protected EntityModel(ModelPart root) {
		super(root);
	}
}
