// Stand-in for Minecraft (net.minecraft.world.item.BoneMealItem): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BoneMealItem extends Item {
	public BoneMealItem(Properties properties) { super(properties); }

	/**
	 * Always false here. Minecraft's grows a bonemealable block and uses up one item.
	 */
	public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) { return false; }
}
