// Stand-in for Minecraft (net.minecraft.world.item.component.ItemContainerContents): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
	public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

	private final List<ItemStack> items;

	private ItemContainerContents(List<ItemStack> items) { this.items = items; }

	public static ItemContainerContents fromItems(List<ItemStack> items) {
		List<ItemStack> copy = new ArrayList<>();
		for (ItemStack s : items) copy.add(s.copy());
		return new ItemContainerContents(copy);
	}

	public Stream<ItemStack> nonEmptyItemCopyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }

	public void copyInto(NonNullList<ItemStack> list) {
		for (int i = 0; i < list.size(); i++) list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
	}
}
