// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.LivingEntityRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
	public float bodyRot;
	public float yRot;
	public float xRot;
	public float scale = 1f;
	public float walkAnimationPos;
	public float walkAnimationSpeed;
	public float deathTime;
	public boolean hasRedOverlay;
	public boolean isPassenger;
	public boolean isFallFlying;
	public boolean isVisuallySwimming;
	public float swimAmount;
	public Pose pose;
	public final ItemStackRenderState headItem = new ItemStackRenderState();
}
