// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeManager): only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Both lookups stay empty; Minecraft searches loaded recipes.
 */
public class RecipeManager {
	public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
		return Optional.empty();
	}

	public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) { return Optional.empty(); }
}
