// Stand-in for Minecraft (net.minecraft.world.entity.decoration.ItemFrame): only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
	private ItemStack item = ItemStack.EMPTY;

	public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
		super(type, level);
	}

	public ItemFrame(Level level, BlockPos pos, Direction direction) {
		this(net.minecraft.world.entity.EntityTypes.ITEM_FRAME, level);
		setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
	}

	public ItemStack getItem() {
		return item;
	}

	/**
	 * Stores the stack itself and ignores update, unlike Minecraft, which keeps a one-item copy.
	 */
	public void setItem(ItemStack item, boolean update) {
		this.item = item;
	}
}
