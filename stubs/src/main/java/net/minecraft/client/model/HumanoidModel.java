// Stand-in for Minecraft (net.minecraft.client.model.HumanoidModel): only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
	public final ModelPart head;
	public final ModelPart body;
	public final ModelPart rightArm;
	public final ModelPart leftArm;
	public final ModelPart rightLeg;
	public final ModelPart leftLeg;

	public HumanoidModel(ModelPart root) {
		super(root);
		this.head = part(root, "head");
		this.body = part(root, "body");
		this.rightArm = part(root, "right_arm");
		this.leftArm = part(root, "left_arm");
		this.rightLeg = part(root, "right_leg");
		this.leftLeg = part(root, "left_leg");
	}

	private static ModelPart part(ModelPart root, String name) {
		return root.hasChild(name) ? root.getChild(name) : new ModelPart();
	}

	/**
	 * Ignores both arguments in this stub and gives each part no cubes and a zero pose, unlike
	 * Minecraft, which builds the boxes.
	 */
	public static MeshDefinition createMesh(CubeDeformation deformation, float yOffset) {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		for (String name : new String[] {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
			root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO);
		}
		return mesh;
	}

	public void translateToHand(T state, HumanoidArm arm, PoseStack poseStack) {
		(arm == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(poseStack);
	}

	public ModelPart getHead() {
		return head;
	}

	public enum ArmPose {
		EMPTY, ITEM
	}
}
