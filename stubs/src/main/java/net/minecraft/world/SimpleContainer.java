// Stand-in for Minecraft (net.minecraft.world.SimpleContainer): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
	private final ItemStack[] items;

	public SimpleContainer(int size) {
		items = new ItemStack[size];
		java.util.Arrays.fill(items, ItemStack.EMPTY);
	}

	@Override public int getContainerSize() { return items.length; }
	@Override public boolean isEmpty() {
		for (ItemStack s : items) if (!s.isEmpty()) return false;
		return true;
	}
	@Override public ItemStack getItem(int slot) { return items[slot]; }
	@Override public ItemStack removeItem(int slot, int amount) {
		ItemStack out = items[slot].split(amount);
		setChanged();
		return out;
	}
	@Override public ItemStack removeItemNoUpdate(int slot) {
		ItemStack out = items[slot];
		items[slot] = ItemStack.EMPTY;
		return out;
	}
	/**
	 * Stores the stack as given, whereas the game also caps its count at the container's stack
	 * limit.
	 */
	@Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; setChanged(); }
	/**
	 * Does nothing here, whereas the game's SimpleContainer notifies its listeners of the change.
	 */
	@Override public void setChanged() {}
	@Override public boolean stillValid(Player player) { return true; }
	@Override public void clearContent() { java.util.Arrays.fill(items, ItemStack.EMPTY); }
}
