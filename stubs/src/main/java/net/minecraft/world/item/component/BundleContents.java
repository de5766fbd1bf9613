// Stand-in for Minecraft (net.minecraft.world.item.component.BundleContents): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStackTemplate;

public final class BundleContents {
	private final List<ItemStackTemplate> items;

	public BundleContents(List<ItemStackTemplate> items) { this.items = items; }
}
