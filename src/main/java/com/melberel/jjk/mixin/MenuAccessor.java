/*
 * Exposes AbstractContainerMenu's protected addSlot, so code outside the menu class can register
 * slots on an existing menu.
 */
package com.melberel.jjk.mixin;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractContainerMenu.class)
public interface MenuAccessor {
    @Invoker("addSlot")
    Slot jjk$addSlot(Slot slot);
}
