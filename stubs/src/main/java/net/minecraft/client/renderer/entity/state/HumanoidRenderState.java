// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.HumanoidRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends ArmedEntityRenderState {
	public float swingAnimation;
	public boolean isCrouching;
	public ItemStack headEquipment;
	public ItemStack chestEquipment;
	public ItemStack legsEquipment;
	public ItemStack feetEquipment;
	public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;

	public HumanoidModel.ArmPose getArmPose(HumanoidArm arm) {
		return arm == HumanoidArm.RIGHT ? rightArmPose : leftArmPose;
	}
}
