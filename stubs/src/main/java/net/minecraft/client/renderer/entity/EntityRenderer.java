// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRenderer): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
	protected final EntityRendererProvider.Context context;
	protected float shadowRadius;

	protected EntityRenderer(EntityRendererProvider.Context context) {
		this.context = context;
	}

	public S createRenderState() {
		return null;
	}

	public final S createRenderState(T entity, float partialTick) {
		S state = createRenderState();
		extractRenderState(entity, state, partialTick);
		return state;
	}

	public void extractRenderState(T entity, S state, float partialTick) {
		if (state != null) state.partialTick = partialTick;
	}

	protected int getBlockLightLevel(T entity, BlockPos pos) {
		return 0;
	}

	protected AABB getBoundingBoxForCulling(T entity, float partialTicks) {
		return entity.getBoundingBox();
	}

	protected boolean shouldShowName(T entity, double distanceToCameraSq) {
		return false;
	}

	public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
	}
}
