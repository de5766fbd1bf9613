// Stand-in for JEI (mezz.jei.api.helpers.IGuiHelper): only the members this mod calls.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.level.ItemLike;

/** Makes drawables for recipe screens. */
public interface IGuiHelper {
	IDrawable createDrawableItemLike(ItemLike item);
}
