/*
 * Draws each altar recipe in JEI as a 116 by 38 panel with two input slots, an arrow and an output
 * slot, and uses the altar item as the category icon. The constructor sets the panel size,
 * setRecipe places the slots, and createRecipeExtras adds the arrow.
 */
package com.melberel.jjk.compat.jei;

import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.AltarCrafting;
import com.melberel.jjk.econ.EconRegistry;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** "Cursed Altar" JEI category: two input items → result. */
public class AltarCategory extends AbstractRecipeCategory<AltarCrafting.Recipe> {

    /**
     * Recipes must be added and looked up under this same type for them to appear in this
     * category.
     */
    public static final IRecipeType<AltarCrafting.Recipe> TYPE =
            IRecipeType.create(JJK.id("cursed_altar"), AltarCrafting.Recipe.class);

    public AltarCategory(IGuiHelper gui) {
        super(TYPE,
                Component.translatable("jei.jjk.category.cursed_altar"),
                gui.createDrawableItemLike((ItemLike) EconRegistry.CURSED_ALTAR_ITEM.get()),
                116, 38);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, AltarCrafting.Recipe r, IFocusGroup focuses) {
        // The slots all share y 11: inputs at x 1 and 21, the result at x 95.
        b.addInputSlot(1, 11).setStandardSlotBackground().addItemLike((ItemLike) r.a().get());
        b.addInputSlot(21, 11).setStandardSlotBackground().addItemLike((ItemLike) r.b().get());
        b.addOutputSlot(95, 11).setOutputSlotBackground().addItemStack(r.result().get());
        b.setShapeless(48, 0);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder b, AltarCrafting.Recipe r, IFocusGroup focuses) {
        // An x of 56 puts the arrow between the second input and the output.
        b.addRecipeArrow().setPosition(56, 11);
    }
}
