// Stand-in for Minecraft (net.minecraft.world.Container): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container extends Iterable<ItemStack> {
	int getContainerSize();
	boolean isEmpty();
	ItemStack getItem(int slot);
	ItemStack removeItem(int slot, int amount);
	ItemStack removeItemNoUpdate(int slot);
	void setItem(int slot, ItemStack stack);
	void setChanged();
	boolean stillValid(Player player);
	void clearContent();

	default java.util.Iterator<ItemStack> iterator() {
		java.util.List<ItemStack> items = new java.util.ArrayList<>();
		for (int i = 0; i < getContainerSize(); i++) items.add(getItem(i));
		return items.iterator();
	}
}
