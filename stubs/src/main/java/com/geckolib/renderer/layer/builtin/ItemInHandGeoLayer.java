// Stand-in for GeckoLib (com.geckolib.renderer.layer.builtin.ItemInHandGeoLayer): only the members this mod calls.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;

/** Draws the entity's held items at the named hand bones. */
public class ItemInHandGeoLayer extends GeoRenderLayer {
	protected final String mainHandBone;
	protected final String offhandBone;

	@SuppressWarnings("rawtypes")
	public ItemInHandGeoLayer(EntityRendererProvider.Context context, GeoRenderer renderer, String mainHandBone, String offhandBone) {
		super(renderer);
		this.mainHandBone = mainHandBone;
		this.offhandBone = offhandBone;
	}

	/** The bones items are drawn at. */
	protected List<String> getRelevantBones(LivingEntity entity, Object animatable, GeoRenderState renderState, float partialTick) {
		List<String> bones = new ArrayList<>();
		if (mainHandBone != null) bones.add(mainHandBone);
		if (offhandBone != null) bones.add(offhandBone);
		return bones;
	}

	/** Draws one item at its bone. */
	protected void submitItemStackRender(PoseStack poseStack, GeoBone bone, ItemStackRenderState stack,
			ItemDisplayContext displayContext, GeoRenderState renderState, SubmitNodeCollector collector, int packedLight) {
	}
}
