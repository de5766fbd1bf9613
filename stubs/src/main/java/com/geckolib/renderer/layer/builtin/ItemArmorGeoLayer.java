// Stand-in for GeckoLib (com.geckolib.renderer.layer.builtin.ItemArmorGeoLayer): only the members this mod calls.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Draws the entity's worn armor at the named bones. */
public class ItemArmorGeoLayer extends GeoRenderLayer {
	@SuppressWarnings("rawtypes")
	public ItemArmorGeoLayer(GeoRenderer renderer, EntityRendererProvider.Context context) {
		super(renderer);
	}

	/** A bone armor is drawn at, and the slot whose armor it shows. */
	public record RenderData(String boneName, EquipmentSlot slot) {
		public static RenderData body(String boneName) { return new RenderData(boneName, EquipmentSlot.CHEST); }
	}

	/** The bones armor is drawn at. */
	protected List<RenderData> getRelevantBones(RenderPassInfo<?> renderPassInfo) {
		return List.of();
	}

	/** Draws a GeckoLib armor piece at its bone. */
	protected void submitGeckoLibArmorRender(RenderPassInfo<?> renderPassInfo, SubmitNodeCollector collector, RenderData renderData,
			GeoBone bone, ItemStack stack, GeoArmorRenderer<?, ?> armorRenderer) {
	}
}
