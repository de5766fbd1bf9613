// Stand-in for JEI (mezz.jei.api.constants.RecipeTypes): only the members this mod calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.resources.Identifier;

/** The vanilla recipe types JEI shows. */
public final class RecipeTypes {
	/**
	 * Each constant here takes Object as recipe class, unlike JEI, where each names its own.
	 */
	public static final IRecipeType<Object> CRAFTING = vanilla("crafting");
	public static final IRecipeType<Object> SMELTING = vanilla("smelting");
	public static final IRecipeType<Object> BLASTING = vanilla("blasting");
	public static final IRecipeType<Object> SMOKING = vanilla("smoking");
	public static final IRecipeType<Object> CAMPFIRE_COOKING = vanilla("campfire_cooking");
	public static final IRecipeType<Object> STONECUTTING = vanilla("stonecutting");
	public static final IRecipeType<Object> SMITHING = vanilla("smithing");
	public static final IRecipeType<Object> BREWING = vanilla("brewing");
	public static final IRecipeType<Object> ANVIL = vanilla("anvil");

	private static IRecipeType<Object> vanilla(String path) {
		return IRecipeType.create(Identifier.fromNamespaceAndPath("minecraft", path), Object.class);
	}

	private RecipeTypes() {
	}
}
