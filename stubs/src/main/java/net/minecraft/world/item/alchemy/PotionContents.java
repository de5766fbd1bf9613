// Stand-in for Minecraft (net.minecraft.world.item.alchemy.PotionContents): only the members this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record PotionContents(Optional<Holder<Potion>> potion) {
	/** The item holding that potion. */
	public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.of(potion)));
		return stack;
	}
}
