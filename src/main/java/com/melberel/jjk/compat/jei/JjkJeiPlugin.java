package com.melberel.jjk.compat.jei;

import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.AltarCrafting;
import com.melberel.jjk.econ.EconRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * JEI integration: the {@link AltarCategory} category, info pages for mod items that have a
 * translation, and tag-driven catalysts for vanilla categories from
 * {@code jjk:jei/<type>_station} item tags.
 */
@JeiPlugin
public class JjkJeiPlugin implements IModPlugin {

    /**
     * Station name to vanilla category; each name expands to the item tag jjk:jei/<name>_station,
     * for example "smelting" to jjk:jei/smelting_station.
     */
    private static final Map<String, IRecipeType<?>> STATIONS = Map.of(
            "crafting", RecipeTypes.CRAFTING,
            "smelting", RecipeTypes.SMELTING,
            "blasting", RecipeTypes.BLASTING,
            "smoking", RecipeTypes.SMOKING,
            "campfire", RecipeTypes.CAMPFIRE_COOKING,
            "stonecutting", RecipeTypes.STONECUTTING,
            "smithing", RecipeTypes.SMITHING,
            "brewing", RecipeTypes.BREWING,
            "anvil", RecipeTypes.ANVIL);

    /**
     * Static so showUses and showAltar can be called without a plugin instance; null before JEI
     * starts and after it stops.
     */
    private static IJeiRuntime runtime;

    @Override
    public void onRuntimeAvailable(IJeiRuntime rt) {
        runtime = rt;
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
    }

    /** Opens the recipe viewer in uses mode for the stack; false when JEI's runtime is unavailable. */
    public static boolean showUses(ItemStack stack) {
        if (runtime == null) return false;
        // INPUT role opens the recipes that use the stack, not the ones that make it.
        IFocus<ItemStack> focus = runtime.getJeiHelpers().getFocusFactory()
                .createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, stack);
        runtime.getRecipesGui().show(focus);
        return true;
    }

    /** Opens the JEI Cursed Altar category; returns its recipe count, or -1 without a runtime. */
    public static int showAltar() {
        if (runtime == null) return -1;
        // Counted before the GUI opens, so the value is the number of altar recipes JEI knows at
        // call time.
        int n = (int) runtime.getRecipeManager().createRecipeLookup(AltarCategory.TYPE).get().count();
        runtime.getRecipesGui().showTypes(List.of(AltarCategory.TYPE));
        return n;
    }

    @Override
    public Identifier getPluginUid() {
        return JJK.id("jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration reg) {
        reg.addRecipeCategories(new AltarCategory(reg.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration reg) {
        reg.addRecipes(AltarCategory.TYPE, AltarCrafting.RECIPES);
        // JEI info entries for every jjk item with a "jei.jjk.info.<path>" translation; further
        // paragraphs come from the keys ".2", ".3", ... as long as they exist.
        var lang = net.minecraft.locale.Language.getInstance();
        for (var item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
            // Only items in the mod's own namespace get info pages.
            if (!"jjk".equals(id.getNamespace())) continue;
            String key = "jei.jjk.info." + id.getPath();
            if (!lang.has(key)) continue;
            List<Component> pages = new ArrayList<>();
            pages.add(Component.translatable(key));
            // Paragraphs stop at the first missing number: with ".2" and ".4" present but ".3"
            // absent, only the base key and ".2" are used.
            for (int i = 2; lang.has(key + "." + i); i++) {
                pages.add(Component.translatable(key + "." + i));
            }
            reg.addIngredientInfo(item, pages.toArray(Component[]::new));
            JJK.LOGGER.debug("[JEI] info page for {} ({} paragraphs)", id, pages.size());
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration reg) {
        // The altar item is always the catalyst of its own category, whatever the tags hold.
        reg.addCraftingStation(AltarCategory.TYPE, EconRegistry.CURSED_ALTAR_ITEM.get());
        // Tag-driven general stations: any item in the jjk:jei/<type>_station item tag
        // becomes that vanilla category's catalyst. Tag must be non-empty to register.
        STATIONS.forEach((type, categoryUid) -> {
            net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag =
                    net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                            JJK.id("jei/" + type + "_station"));
            List<ItemStack> stacks = new ArrayList<>();
            // A tag that is unknown or not yet bound yields no holders, so that station is simply
            // skipped.
            for (var holder : net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                stacks.add(new ItemStack(holder));
            }
            if (!stacks.isEmpty()) {
                reg.addCraftingStation(categoryUid, stacks.toArray(ItemStack[]::new));
            }
        });
    }
}
