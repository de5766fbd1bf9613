// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BrewingStandBlockEntity): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlockEntity extends BlockEntity {
	private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);

	public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
		// Passes a null type, unlike Minecraft, which passes the brewing stand's block entity
		// type.
		super(null, pos, state);
	}

	public void setItem(int slot, ItemStack stack) {
		items.set(slot, stack);
	}
}
