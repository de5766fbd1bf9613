// Stand-in for GeckoLib (com.geckolib.animatable.client.GeoRenderProvider): only the members this mod calls.
package com.geckolib.animatable.client;

import com.geckolib.renderer.GeoArmorRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Gives the renderer for an item. */
public interface GeoRenderProvider {
	default GeoArmorRenderer<?, ?> getGeoArmorRenderer(ItemStack stack, EquipmentSlot slot) {
		return null;
	}
}
