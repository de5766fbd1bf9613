// Stand-in for Minecraft (net.minecraft.world.entity.player.Inventory): only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
	public static final int SLOT_OFFHAND = 40;
	public final Player player;
	private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
	private final NonNullList<ItemStack> equipment = NonNullList.withSize(5, ItemStack.EMPTY);
	private int selected;

	public Inventory(Player player) {
		this.player = player;
	}

	public static int getSelectionSize() {
		return 9;
	}

	public int getSelectedSlot() {
		return selected;
	}

	public void setSelectedSlot(int slot) {
		this.selected = slot;
	}

	public ItemStack getSelectedItem() {
		return getItem(selected);
	}

	public NonNullList<ItemStack> getNonEquipmentItems() {
		return items;
	}

	/** Into the first empty main slot; false when the stack is empty or no slot is free. */
	public boolean add(ItemStack stack) {
		if (stack.isEmpty()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isEmpty()) {
				items.set(i, stack);
				return true;
			}
		}
		return false;
	}

	/** Into the given slot when it is free, else as {@link #add(ItemStack)}; -1 for any slot. */
	public boolean add(int slot, ItemStack stack) {
		if (slot < 0 || stack.isEmpty() || !getItem(slot).isEmpty()) return add(stack);
		setItem(slot, stack);
		return true;
	}

	public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
	}

	public int countItem(Item item) {
		int n = 0;
		for (ItemStack s : items) if (s.is(item)) n += s.getCount();
		return n;
	}

	public boolean contains(ItemStack stack) {
		return false;
	}

	public boolean contains(Predicate<ItemStack> predicate) {
		return false;
	}

	public int findSlotMatchingItem(ItemStack stack) {
		return -1;
	}

	@Override
	public int getContainerSize() {
		return items.size() + equipment.size();
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public ItemStack getItem(int slot) {
		if (slot >= 0 && slot < items.size()) return items.get(slot);
		int e = slot - items.size();
		return e >= 0 && e < equipment.size() ? equipment.get(e) : ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		return ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		ItemStack old = getItem(slot);
		setItem(slot, ItemStack.EMPTY);
		return old;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (slot >= 0 && slot < items.size()) items.set(slot, stack);
		else if (slot - items.size() >= 0 && slot - items.size() < equipment.size()) equipment.set(slot - items.size(), stack);
	}

	@Override
	public void setChanged() {
	}

	@Override
	public boolean stillValid(Player player) {
		return true;
	}

	@Override
	public void clearContent() {
		items.replaceAll(s -> ItemStack.EMPTY);
		equipment.replaceAll(s -> ItemStack.EMPTY);
	}
}
