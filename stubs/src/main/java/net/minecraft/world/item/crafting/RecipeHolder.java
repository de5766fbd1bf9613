// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeHolder): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
