// Stand-in for Minecraft (net.minecraft.world.item.crafting.Ingredient): only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
	/**
	 * Matches nothing here; Minecraft's tests the stack.
	 */
	@Override public boolean test(ItemStack stack) { return false; }
}
