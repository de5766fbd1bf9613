// Stand-in for NeoForge (net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent): only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** One creative tab being filled. */
public class BuildCreativeModeTabContentsEvent extends Event implements CreativeModeTab.Output, IModBusEvent {
	private final ResourceKey<CreativeModeTab> tabKey;

	public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
		this.tabKey = tabKey;
	}

	public ResourceKey<CreativeModeTab> getTabKey() {
		return tabKey;
	}

	/** The item goes into the tab's contents. */
	@Override
	public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
		// Visibility is ignored here; NeoForge honours it.
		BuiltInRegistries.CREATIVE_MODE_TAB.getValue(tabKey).addFromEvent(stack);
	}
}
