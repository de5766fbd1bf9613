// Stand-in for Minecraft (net.minecraft.client.renderer.entity.player.AvatarRenderer): only the members this mod calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.common.NeoForge;

public class AvatarRenderer<T extends Avatar & ClientAvatarEntity> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
	public AvatarRenderer(EntityRendererProvider.Context context, PlayerModel model) {
		super(context, model, 0.5f);
	}

	@Override
	public AvatarRenderState createRenderState() {
		return new AvatarRenderState();
	}

	/** Besides the living body's state, whose it is and the skin it wears (which picks the renderer). */
	@Override
	public void extractRenderState(T entity, AvatarRenderState state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		state.id = entity.getId();
		if (entity instanceof AbstractClientPlayer player) state.skin = player.getSkin();
	}

	/** The player's arm on that side in first person, unless a listener of the arm event cancels it. */
	public void renderHand(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, AbstractClientPlayer player, HumanoidArm arm) {
		ModelPart part = arm == HumanoidArm.LEFT ? model.leftArm : model.rightArm;
		if (NeoForge.EVENT_BUS.post(new RenderArmEvent(poseStack, collector, lightCoords, player, arm, part)).isCanceled()) return;
		collector.submitModelPart(part, poseStack, null, lightCoords, 0, null);
	}

	/**
	 * Empty in this stub; Minecraft's version turns and tilts the pose stack for the body,
	 * including swimming and gliding.
	 */
	protected void setupRotations(AvatarRenderState state, PoseStack poseStack, float bodyRot, float scale) {
	}
}
