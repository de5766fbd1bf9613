// Stand-in for Minecraft (net.minecraft.client.model.monster.zombie.ZombieVillagerModel): only the members this mod calls.
package net.minecraft.client.model.monster.zombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class ZombieVillagerModel extends HumanoidModel<HumanoidRenderState> {
	public ZombieVillagerModel(ModelPart root) {
		super(root);
	}
	/**
	 * Gives null in this stub, while Minecraft returns the built layer.
	 */
	public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer() { return null; }
}
