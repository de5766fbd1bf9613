// Stand-in for Minecraft (net.minecraft.client.renderer.item.ItemModelResolver): only the members this mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Both methods leave the state untouched here, while Minecraft's resolver fills it with the
 * stack's model layers.
 */
public class ItemModelResolver {
	public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
	}

	public void appendItemLayers(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level, ItemOwner owner,
			int seed) {
	}
}
