// Stand-in for Minecraft (net.minecraft.commands.arguments.item.ItemInput): only the members this mod calls.
package net.minecraft.commands.arguments.item;

import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item as typed, with the enchantments its {@code enchantments} component names (by id, with their levels). */
public record ItemInput(Item item, Map<Identifier, Integer> enchantments) {
	/** A stack of it; an enchantment that the registries don't hold is left out. */
	public ItemStack createItemStack(int count, RegistryAccess registries) {
		// No stack-size check; Minecraft throws on an oversized count.
		ItemStack stack = new ItemStack(item, count);
		enchantments.forEach((id, level) -> registries.lookupOrThrow(Registries.ENCHANTMENT)
				.get(ResourceKey.create(Registries.ENCHANTMENT, id)).ifPresent(e -> stack.enchant(e, level)));
		return stack;
	}
}
