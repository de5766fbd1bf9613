// Stand-in for JEI (mezz.jei.api.gui.ingredient.IRecipeSlotBuilder): only the members this mod calls.
package mezz.jei.api.gui.ingredient;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A slot of a recipe layout. */
public interface IRecipeSlotBuilder {
	IRecipeSlotBuilder setStandardSlotBackground();

	IRecipeSlotBuilder setOutputSlotBackground();

	IRecipeSlotBuilder addItemLike(ItemLike item);

	IRecipeSlotBuilder addItemStack(ItemStack stack);
}
