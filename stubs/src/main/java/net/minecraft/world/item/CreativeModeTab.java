// Stand-in for Minecraft (net.minecraft.world.item.CreativeModeTab): only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
	private final Component displayName;
	private final Supplier<ItemStack> icon;
	private final DisplayItemsGenerator generator;
	private final List<ItemStack> displayItems = new ArrayList<>();
	private final List<ItemStack> added = new ArrayList<>();
	private boolean built;

	protected CreativeModeTab(Builder builder) {
		this.displayName = builder.title;
		this.icon = builder.icon;
		this.generator = builder.generator;
	}

	public static Builder builder() { return new Builder(); }

	public Component getDisplayName() { return displayName; }
	public ItemStack getIconItem() { return icon == null ? ItemStack.EMPTY : icon.get(); }
	/** Built once: its own generator's items, then those mods added while its contents were built. */
	public Collection<ItemStack> getDisplayItems() {
		// Filled lazily on first call, with empty parameters; Minecraft fills it only when the
		// tabs are rebuilt.
		if (!built) {
			built = true;
			if (generator != null) generator.accept(new ItemDisplayParameters(), (s, v) -> displayItems.add(s));
			displayItems.addAll(added);
		}
		return displayItems;
	}

	/** An item a mod adds to it through the contents event. */
	public void addFromEvent(ItemStack stack) {
		added.add(stack);
	}

	public static class Builder {
		private Component title;
		private Supplier<ItemStack> icon;
		private DisplayItemsGenerator generator;

		public Builder title(Component title) { this.title = title; return this; }
		public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
		public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
		@SafeVarargs
		public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) { return this; }
		public CreativeModeTab build() { return new CreativeModeTab(this); }
	}

	public static class ItemDisplayParameters {
	}

	@FunctionalInterface
	public interface DisplayItemsGenerator {
		void accept(ItemDisplayParameters parameters, Output output);
	}

	@FunctionalInterface
	public interface Output {
		void accept(ItemStack stack, TabVisibility visibility);

		default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

		default void accept(ItemLike item) { accept(new ItemStack(item)); }
	}

	public enum TabVisibility { PARENT_AND_SEARCH_TABS }
}
