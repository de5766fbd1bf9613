// Stand-in for Minecraft (net.minecraft.world.item.crafting.Recipe): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
	ItemStack assemble(T input);

	PlacementInfo placementInfo();
}
