/*
 * Exposes CreativeModeInventoryScreen's private selectTab, so other code can switch tabs by
 * casting the screen to this interface.
 */
package com.melberel.jjk.mixin.client;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the creative screen's private tab switch. */
@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeScreenAccessor {

    /**
     * Calls the real selectTab, so injections into it, such as the creative tab layout, still run.
     */
    @Invoker("selectTab")
    void jjk$selectTab(CreativeModeTab tab);
}
