// Stand-in for Minecraft (net.minecraft.world.item.component.ItemContainerContents): only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft, no equals or hashCode is defined, so two contents with matching stacks compare
 * unequal. Also, fromItems keeps trailing empty stacks, which Minecraft trims.
 */
public final class ItemContainerContents {
	public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
	/** The stacks that are not empty, each with its slot. */
	public static final Codec<ItemContainerContents> CODEC = RecordCodecBuilder.<Slot>create(i -> i.group(
			Codec.intRange(0, 255).fieldOf("slot").forGetter(Slot::slot),
			ItemStack.CODEC.fieldOf("item").forGetter(Slot::item)).apply(i, Slot::new))
			.listOf().xmap(ItemContainerContents::fromSlots, ItemContainerContents::slots);

	private record Slot(int slot, ItemStack item) {
	}

	private final List<ItemStack> items;

	private ItemContainerContents(List<ItemStack> items) { this.items = items; }

	public static ItemContainerContents fromItems(List<ItemStack> items) {
		List<ItemStack> copy = new ArrayList<>();
		for (ItemStack s : items) copy.add(s.copy());
		return new ItemContainerContents(copy);
	}

	private static ItemContainerContents fromSlots(List<Slot> slots) {
		List<ItemStack> items = new ArrayList<>();
		for (Slot s : slots) {
			while (items.size() <= s.slot()) items.add(ItemStack.EMPTY);
			items.set(s.slot(), s.item());
		}
		return new ItemContainerContents(items);
	}

	private List<Slot> slots() {
		List<Slot> out = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) out.add(new Slot(i, items.get(i)));
		return out;
	}

	public Stream<ItemStack> nonEmptyItemCopyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }

	public void copyInto(NonNullList<ItemStack> list) {
		for (int i = 0; i < list.size(); i++) list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
	}
}
