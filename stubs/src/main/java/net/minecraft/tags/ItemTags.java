// Stand-in for Minecraft (net.minecraft.tags.ItemTags): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
	public static final TagKey<Item> AXES = create("axes");
	public static final TagKey<Item> HOES = create("hoes");
	public static final TagKey<Item> PICKAXES = create("pickaxes");
	public static final TagKey<Item> SHOVELS = create("shovels");
	public static final TagKey<Item> SPEARS = create("spears");
	public static final TagKey<Item> SWORDS = create("swords");

	private ItemTags() {
	}

	private static TagKey<Item> create(String name) {
		return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
	}
}
