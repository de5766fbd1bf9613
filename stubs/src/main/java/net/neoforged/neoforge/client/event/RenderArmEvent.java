// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderArmEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A first-person arm being drawn. */
public class RenderArmEvent extends Event implements ICancellableEvent {
	private final PoseStack poseStack;
	private final SubmitNodeCollector submitNodeCollector;
	private final int lightCoords;
	private final HumanoidArm arm;
	private final ModelPart armPart;

	/**
	 * This stub drops player, while the NeoForge event keeps it and returns it from getPlayer.
	 */
	public RenderArmEvent(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords,
			AbstractClientPlayer player, HumanoidArm arm, ModelPart armPart) {
		this.poseStack = poseStack;
		this.submitNodeCollector = submitNodeCollector;
		this.lightCoords = lightCoords;
		this.arm = arm;
		this.armPart = armPart;
	}

	public PoseStack getPoseStack() {
		return poseStack;
	}

	public SubmitNodeCollector getSubmitNodeCollector() {
		return submitNodeCollector;
	}

	public int getLightCoords() {
		return lightCoords;
	}

	public HumanoidArm getArm() {
		return arm;
	}

	public ModelPart getArmPart() {
		return armPart;
	}
}
