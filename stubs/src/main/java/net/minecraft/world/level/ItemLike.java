// Stand-in for Minecraft (net.minecraft.world.level.ItemLike): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
	/**
	 * Null in this stub; in Minecraft every implementor supplies its item.
	 */
	default Item asItem() {
		return null;
	}
}
