// Stand-in for Minecraft (net.minecraft.client.model.npc.VillagerModel): only the members this mod calls.
package net.minecraft.client.model.npc;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

public class VillagerModel extends EntityModel<VillagerRenderState> {
	public VillagerModel(ModelPart root) {
		super(root);
	}

	public void setupAnim(VillagerRenderState state) {
	}
	/**
	 * Gives null here, unlike Minecraft, which builds the villager mesh.
	 */
	public static net.minecraft.client.model.geom.builders.MeshDefinition createBodyModel() { return null; }
}
