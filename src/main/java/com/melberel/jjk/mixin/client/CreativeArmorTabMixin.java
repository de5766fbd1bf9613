package com.melberel.jjk.mixin.client;

import com.melberel.jjk.armor.JJKArmor;
import com.melberel.jjk.client.gui.CreativeSections;
import com.melberel.jjk.registry.ModItems;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the mod's main tab and the armor tab their own item layout in the creative inventory,
 * and draws section banners on the main tab.
 */
@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeArmorTabMixin extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {

    /**
     * Read to restore the scroll position after a relayout and to place banners.
     */
    @Shadow private float scrollOffs;
    @Shadow private static CreativeModeTab selectedTab;

    private CreativeArmorTabMixin(CreativeModeInventoryScreen.ItemPickerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * A freshly selected tab is laid out from the top, so scroll is reset to 0.
     */
    @Inject(method = "selectTab", at = @At("TAIL"))
    private void jjk$armorLayout(CreativeModeTab tab, CallbackInfo ci) {
        jjk$relayout(0f);
    }

    /** Re-applies the layout after the tab contents are refreshed, keeping the current scroll. */
    @Inject(method = "refreshCurrentTabContents", at = @At("TAIL"))
    private void jjk$armorRelayout(Collection<ItemStack> displayList, CallbackInfo ci) {
        jjk$relayout(scrollOffs);
    }

    /** Replaces the menu's items with the laid-out list for the main or armor tab; other tabs keep
     *  vanilla's list. */
    private void jjk$relayout(float scroll) {
        // Identity comparison against the registered tab instances; any other tab returns early
        // and keeps vanilla items.
        boolean main = selectedTab == ModItems.TAB.get();
        boolean armor = selectedTab == ModItems.ARMOR_TAB.get();
        if (!main && !armor) return;
        List<ItemStack> laid = main
                ? CreativeSections.layout(selectedTab.getDisplayItems())
                : JJKArmor.tabLayout(selectedTab.getDisplayItems());
        // The menu list is replaced whole, so the laid-out list must hold every item to show,
        // including any spacers.
        menu.items.clear();
        menu.items.addAll(laid);
        // Scrolling after the swap makes the visible rows match the new item count.
        menu.scrollTo(scroll);
    }

    /** Section banners for the main tab; on any other tab the sections are cleared. */
    @Inject(method = "extractBackground", at = @At("TAIL"))
    private void jjk$banners(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Clearing on other tabs stops stale banner data, such as what underBanner checks, from
        // lingering after leaving the main tab.
        if (selectedTab == ModItems.TAB.get()) {
            CreativeSections.render(g, font, leftPos, topPos,
                    menu.items.size(), scrollOffs);
        } else {
            CreativeSections.clear();
        }
    }

}
